/*
 * Lets a BaseModel travel through an Android Parcel using Parceler. write stores an identity key
 * and then the message and code strings, and read rebuilds the object from them in the same order.
 * A shared IdentityCollection gives each instance a key. An instance already written in the same
 * pass is sent as that key alone and comes back as the same object.
 */
package com.valnetor.webhard.android.network.model.base;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class BaseModel$$Parcelable
    implements Parcelable, ParcelWrapper<BaseModel>
{

  private BaseModel baseModel$$0;
  public static final Parcelable.Creator<BaseModel$$Parcelable> CREATOR = new Parcelable.Creator<BaseModel$$Parcelable>() {


    @Override
    public BaseModel$$Parcelable createFromParcel(Parcel parcel$$0) {
      return new BaseModel$$Parcelable(read(parcel$$0, new IdentityCollection()));
    }

    @Override
    public BaseModel$$Parcelable[] newArray(int size) {
      return new BaseModel$$Parcelable[size];
    }

  }
  ;

  public BaseModel$$Parcelable(BaseModel baseModel$$2) {
    baseModel$$0 = baseModel$$2;
  }

  @Override
  public void writeToParcel(Parcel parcel$$0, int flags) {
    write(baseModel$$0, parcel$$0, flags, new IdentityCollection());
  }

  /**
   * The code treats -1 from getKey as "not yet seen". Writing the same model twice with one
   * collection gives key, result and code the first time, and only the key the second time.
   */
  public static void write(BaseModel baseModel$$1, Parcel parcel$$1, int flags, IdentityCollection identityMap$$0) {
    int identity$$0 = identityMap$$0 .getKey(baseModel$$1);
    if (identity$$0 != -1) {
      parcel$$1 .writeInt(identity$$0);
    } else {
      parcel$$1 .writeInt(identityMap$$0 .put(baseModel$$1));
      parcel$$1 .writeString(baseModel$$1.result);
      parcel$$1 .writeString(baseModel$$1.code);
    }
  }

  @Override
  public BaseModel getParcel() {
    return baseModel$$0;
  }

  /**
   * Fields must be read in write order, result before code, or the two strings come back swapped.
   */
  public static BaseModel read(Parcel parcel$$2, IdentityCollection identityMap$$1) {
    int identity$$1 = parcel$$2 .readInt();
    if (identityMap$$1 .containsKey(identity$$1)) {
      if (identityMap$$1 .isReserved(identity$$1)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return ((BaseModel) identityMap$$1 .get(identity$$1));
    } else {
      int key$$0 = identityMap$$1 .reserve();
      BaseModel baseModel$$3 = new BaseModel();
      identityMap$$1 .put(key$$0, baseModel$$3);
      baseModel$$3.result = parcel$$2 .readString();
      baseModel$$3.code = parcel$$2 .readString();
      // The object is also stored under the identity read from the parcel. A later entry that
      // refers back to that identity then returns this same instance instead of a copy.
      identityMap$$1 .put(identity$$1, baseModel$$3);
      return baseModel$$3;
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

}
