/*
 * Turns an UpdownInfo task into an Android Parcel and builds it back, so the task can travel in an
 * Intent or Bundle. writeToParcel and createFromParcel each start a fresh IdentityCollection,
 * which gives each task instance an integer key for the span of one parcel. write and read then
 * walk the task's eighteen fields in one fixed sequence. A reader that meets a key it already
 * holds returns that stored instance and reads no fields.
 */
package com.valnetor.webhard.android.service.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcelable wrapper for UpdownInfo. write and read must handle the same fields in the same
 * order, or every later field is read from the wrong offset.
 */
public class UpdownInfo$$Parcelable
    implements Parcelable, ParcelWrapper<UpdownInfo>
{

    /**
     * The wrapped task; getParcel hands it back unchanged, and writeToParcel serializes it.
     */
    private UpdownInfo model;

    public UpdownInfo$$Parcelable(UpdownInfo model) {
        this.model = model;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        write(model, parcel, i, new IdentityCollection());
    }

    /**
     * A task not yet seen gets a new identity key followed by its fields. A task already written
     * emits only its key, so shared references come back as one instance.
     */
    public static void write(UpdownInfo model, Parcel parcel, int i, IdentityCollection identityCollection) {
        // getKey gives -1 for an instance not yet in this collection; any other value is the key
        // it got when first written.
        int key = identityCollection.getKey(model);
        if (key != -1) {
            parcel.writeInt(key);
        } else {
            // put registers the instance and returns its new key, written ahead of the fields so
            // read can store the rebuilt task under the same number.
            parcel.writeInt(identityCollection.put(model));
            parcel.writeLong(model.taskId);
            parcel.writeString(model.sessionId);
            parcel.writeString(model.userId);
            parcel.writeLong(model.folderNumber);
            parcel.writeString(model.serverPath);
            parcel.writeString(model.fileName);
            parcel.writeLong(model.fileSize);
            parcel.writeString(model.filePath);
            // Written as a nested Parcelable with the same flags; a null uploadUri is written as
            // null and read back as null.
            parcel.writeParcelable(model.uploadUri, i);
            parcel.writeLong(model.fileNumber);
            parcel.writeString(model.ownerId);
            parcel.writeLong(model.doSize);
            parcel.writeString(model.cachePath);
            parcel.writeString(model.fromAction);
            parcel.writeString(model.serverUrl);
            parcel.writeLong(model.managementNumber);
            // retryCount is the only int field, so this writeInt must match the readInt in read;
            // an int/long mismatch shifts every field after it.
            parcel.writeInt(model.retryCount);
            parcel.writeString(model.nonce);
        }
    }

    @Override
    public UpdownInfo getParcel() {
        return model;
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    public static UpdownInfo read(Parcel parcel, IdentityCollection identityCollection) {
        int key = parcel.readInt();
        // A known key means this task was already read from this parcel. A key that is still
        // reserved means it is only partly built, which the exception reports.
        if (identityCollection.containsKey(key)) {
            if (identityCollection.isReserved(key)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (UpdownInfo) identityCollection.get(key);
        } else {
            // A slot is reserved before the fields are read. The finished task is then also
            // stored under the key written by write().
            int reserve = identityCollection.reserve();
            UpdownInfo updownInfo = new UpdownInfo();
            identityCollection.put(reserve, updownInfo);
            updownInfo.taskId = parcel.readLong();
            updownInfo.sessionId = parcel.readString();
            updownInfo.userId = parcel.readString();
            updownInfo.folderNumber = parcel.readLong();
            updownInfo.serverPath = parcel.readString();
            updownInfo.fileName = parcel.readString();
            updownInfo.fileSize = parcel.readLong();
            updownInfo.filePath = parcel.readString();
            // readParcelable needs a class loader to find the Uri creator; this wrapper's own
            // loader is used.
            updownInfo.uploadUri = ((Uri) parcel.readParcelable(UpdownInfo$$Parcelable.class.getClassLoader()));
            updownInfo.fileNumber = parcel.readLong();
            updownInfo.ownerId = parcel.readString();
            updownInfo.doSize = parcel.readLong();
            updownInfo.cachePath = parcel.readString();
            updownInfo.fromAction = parcel.readString();
            updownInfo.serverUrl = parcel.readString();
            updownInfo.managementNumber = parcel.readLong();
            updownInfo.retryCount = parcel.readInt();
            updownInfo.nonce = parcel.readString();
            identityCollection.put(key, updownInfo);
            return updownInfo;
        }
    }

    public static final Parcelable.Creator<UpdownInfo$$Parcelable> CREATOR
            = new Parcelable.Creator<UpdownInfo$$Parcelable>() {

        @Override
        public UpdownInfo$$Parcelable createFromParcel(Parcel parcel) {
            // Keys from one parcel never resolve in another, since each top-level read gets its
            // own collection.
            return new UpdownInfo$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public UpdownInfo$$Parcelable[] newArray(int size) {
            return new UpdownInfo$$Parcelable[size];
        }
    };
}
