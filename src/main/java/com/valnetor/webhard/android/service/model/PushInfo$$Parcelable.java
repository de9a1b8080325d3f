package com.valnetor.webhard.android.service.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcelable wrapper for PushInfo. write and read must handle the same fields in the same order,
 * or every later field is read from the wrong offset.
 */
public class PushInfo$$Parcelable
    implements Parcelable, ParcelWrapper<PushInfo>
{

    private PushInfo model;

    public PushInfo$$Parcelable(PushInfo model) {
        this.model = model;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        write(model, parcel, i, new IdentityCollection());
    }

    /**
     * A message not yet seen gets a new identity key followed by its fields. A message already
     * written emits only its key.
     */
    public static void write(PushInfo model, Parcel parcel, int i, IdentityCollection identityCollection) {
        int key = identityCollection.getKey(model);
        if (key != -1) {
            parcel.writeInt(key);
        } else {
            parcel.writeInt(identityCollection.put(model));
            parcel.writeString(model.title);
            parcel.writeString(model.body);
            parcel.writeString(model.url);
            parcel.writeString(model.method);
            parcel.writeString(model.param);
        }
    }

    @Override
    public PushInfo getParcel() {
        return model;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static PushInfo read(Parcel parcel, IdentityCollection identityCollection) {
        int key = parcel.readInt();
        if (identityCollection.containsKey(key)) {
            if (identityCollection.isReserved(key)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (PushInfo) identityCollection.get(key);
        } else {
            // The slot is reserved before the fields are read, then the finished message is also
            // stored under the key written by write().
            int reserve = identityCollection.reserve();
            PushInfo pushInfo = new PushInfo();
            identityCollection.put(reserve, pushInfo);
            pushInfo.title = parcel.readString();
            pushInfo.body = parcel.readString();
            pushInfo.url = parcel.readString();
            pushInfo.method = parcel.readString();
            pushInfo.param = parcel.readString();
            identityCollection.put(key, pushInfo);
            return pushInfo;
        }
    }

    public static final Parcelable.Creator<PushInfo$$Parcelable> CREATOR
            = new Parcelable.Creator<PushInfo$$Parcelable>() {

        @Override
        public PushInfo$$Parcelable createFromParcel(Parcel parcel) {
            // Each top-level parcel starts a fresh IdentityCollection.
            return new PushInfo$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public PushInfo$$Parcelable[] newArray(int size) {
            return new PushInfo$$Parcelable[size];
        }
    };
}
