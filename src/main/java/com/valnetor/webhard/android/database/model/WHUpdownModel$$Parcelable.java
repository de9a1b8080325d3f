/*
 * Lets a WHUpdownModel cross Android Parcel boundaries by wrapping it for the Parceler library.
 * Because a Parcel carries no field names, write and read must handle the same fields in the same
 * order, and a new model field has to be added to both at the same position. One
 * IdentityCollection is shared across a single write or read, so a model that appears twice is
 * sent in full once and then referred to by its key.
 */
package com.valnetor.webhard.android.database.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class WHUpdownModel$$Parcelable
    implements Parcelable, ParcelWrapper<com.valnetor.webhard.android.database.model.WHUpdownModel>
{

    /**
     * The wrapped model; getParcel returns this same instance.
     */
    private com.valnetor.webhard.android.database.model.WHUpdownModel model;

    public WHUpdownModel$$Parcelable(com.valnetor.webhard.android.database.model.WHUpdownModel
        model)
    {
        this.model = model;
    }

    @Override
    public void writeToParcel(Parcel parcel,int i) {
        // Each top-level write starts a fresh identity collection.
        write(model, parcel, i, new IdentityCollection());
    }

    public static void write(WHUpdownModel model, Parcel parcel, int i, IdentityCollection identityCollection) {
        // getKey gives -1 for a model not yet seen; a model already written into this parcel is
        // sent again only as its key.
        int key = identityCollection.getKey(model);
        if (key!= -1) {
            parcel.writeInt(key);
        } else {
            // The new key goes first so that read can tell a full record from a back reference;
            // the fields follow, with the Uri written as a nested Parcelable.
            parcel.writeInt(identityCollection.put(model));
            parcel.writeString(model.serverPath);
            parcel.writeString(model.fileName);
            parcel.writeLong(model.fileNumber);
            parcel.writeLong(model.doSize);
            parcel.writeString(model.filePath);
            parcel.writeString(model.userId);
            parcel.writeString(model.callType);
            parcel.writeLong(model.createdAt);
            parcel.writeParcelable(model.uploadUri, i);
            parcel.writeLong(model.folderNumber);
            parcel.writeLong(model.fileSize);
            parcel.writeString(model.encryptAlternative);
            parcel.writeString(model.cachePath);
            parcel.writeLong(model.idx);
            parcel.writeString(model.fileOwnerId);
            parcel.writeInt(model.status);
        }
    }

    @Override
    public com.valnetor.webhard.android.database.model.WHUpdownModel getParcel() {
        return model;
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so the content flags are 0.
        return 0;
    }

    public static com.valnetor.webhard.android.database.model.WHUpdownModel read(Parcel parcel,
        IdentityCollection identityCollection)
    {
        // A key already in the collection means this model was read earlier in the same parcel, so
        // that object is returned without reading any fields.
        int key = parcel.readInt();
        if (identityCollection .containsKey(key)) {
            // A reserved key belongs to an object that is still being built, so meeting it again
            // means a reference cycle.
            if (identityCollection.isReserved(key)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (WHUpdownModel) identityCollection .get(key);
        } else {
            // A slot is reserved and given the new object before its fields are read.
            int reserve = identityCollection .reserve();
            com.valnetor.webhard.android.database.model.WHUpdownModel
            whUpdownModel =
                new com.valnetor.webhard.android.database.model.WHUpdownModel();
            identityCollection.put(reserve, whUpdownModel);
            whUpdownModel.serverPath = parcel.readString();
            whUpdownModel.fileName = parcel.readString();
            whUpdownModel.fileNumber = parcel.readLong();
            whUpdownModel.doSize = parcel.readLong();
            whUpdownModel.filePath = parcel.readString();
            whUpdownModel.userId = parcel.readString();
            whUpdownModel.callType = parcel.readString();
            whUpdownModel.createdAt = parcel.readLong();
            // The Uri is read with this class's loader to match the writeParcelable call in write.
            whUpdownModel.uploadUri = ((Uri) parcel.readParcelable(WHUpdownModel$$Parcelable.class.getClassLoader()));
            whUpdownModel.folderNumber = parcel.readLong();
            whUpdownModel.fileSize = parcel.readLong();
            whUpdownModel.encryptAlternative = parcel.readString();
            whUpdownModel.cachePath = parcel.readString();
            whUpdownModel.idx = parcel.readLong();
            whUpdownModel.fileOwnerId = parcel.readString();
            whUpdownModel.status = parcel.readInt();
            // The finished object is also stored under the key read from the parcel, which any
            // later back reference in the same parcel carries.
            identityCollection.put(key, whUpdownModel);
            return whUpdownModel;
        }
    }

    public static final android.os.Parcelable.Creator<WHUpdownModel$$Parcelable> CREATOR
            = new android.os.Parcelable.Creator<WHUpdownModel$$Parcelable>() {


        @Override
        public com.valnetor.webhard.android.database.model.WHUpdownModel$$Parcelable createFromParcel(Parcel parcel) {
            // Each parcel read gets its own collection, so keys never carry over between parcels.
            return new com.valnetor.webhard.android.database.model.WHUpdownModel$$Parcelable(read(parcel,
                new IdentityCollection()));
        }

        @Override
        public com.valnetor.webhard.android.database.model.WHUpdownModel$$Parcelable[] newArray(int size) {
            return new WHUpdownModel$$Parcelable[size];
        }
    };}
