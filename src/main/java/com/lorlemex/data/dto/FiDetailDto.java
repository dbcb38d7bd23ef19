/*
 * Describes one financial institution in detail, adding contact, supplemental link, type, flag and
 * display fields to the id and name that FiDto holds. It moves between Android components as a
 * Parcelable: writeToParcel flattens the fields, and CREATOR rebuilds an object through the
 * private Parcel constructor, which reads the values in the same order they were written.
 */
package com.lorlemex.data.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class FiDetailDto extends FiDto implements Parcelable {

    String phone;
    String supplementalLink;
    String supplementalText;
    int type;
    boolean isPopular;
    boolean isMfa;
    String text;
    String logo;
    String klass;
    String url;
    String className;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSupplementalLink() {
        return supplementalLink;
    }

    public void setSupplementalLink(String supplementalLink) {
        this.supplementalLink = supplementalLink;
    }

    public String getSupplementalText() {
        return supplementalText;
    }

    public void setSupplementalText(String supplementalText) {
        this.supplementalText = supplementalText;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isPopular() {
        return isPopular;
    }

    public void setPopular(boolean isPopular) {
        this.isPopular = isPopular;
    }

    public boolean isMfa() {
        return isMfa;
    }

    public void setMfa(boolean isMfa) {
        this.isMfa = isMfa;
    }

    public String getKlass() {
        return klass;
    }

    public void setKlass(String klass) {
        this.klass = klass;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getLogo() {
        return logo;
    }

    public FiDetailDto() {
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    /**
     * Zero tells Android that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A Parcel stores no field names, so this sequence alone decides which value is which. Adding
     * or moving a field means changing the Parcel constructor in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.fiId);
        dest.writeString(this.fiName);
        dest.writeString(this.phone);
        dest.writeString(this.supplementalLink);
        dest.writeString(this.supplementalText);
        dest.writeInt(this.type);
        dest.writeString(this.text);
        dest.writeString(this.klass);
        dest.writeString(this.className);
        dest.writeString(this.logo);
        dest.writeString(this.url);

        // Both booleans are packed into one array, isPopular at index 0 and isMfa at index 1, and
        // the constructor unpacks them by position.
        dest.writeBooleanArray(new boolean[] {this.isPopular, this.isMfa});
    }

    /**
     * Android rebuilds objects from a Parcel through this static CREATOR field. newArray only
     * allocates an array of nulls of the requested size.
     */
    public static final Parcelable.Creator<FiDetailDto> CREATOR = new Parcelable.Creator<FiDetailDto>() {
      @Override
        public FiDetailDto createFromParcel(final Parcel source) {
          return new FiDetailDto(source);
      }
      @Override
        public FiDetailDto[] newArray(final int size) {
          return new FiDetailDto[size];
      }
    };

    /**
     * Reads values in exactly the order writeToParcel wrote them. Reading one out of order would
     * shift every later value into the wrong field.
     */
    private FiDetailDto(final Parcel in) {
        this.fiId = in.readLong();
        this.fiName = in.readString();
        this.phone = in.readString();
        this.supplementalLink = in.readString();
        this.supplementalText = in.readString();
        this.type = in.readInt();
        this.text = in.readString();
        this.klass = in.readString();
        this.className = in.readString();
        this.logo = in.readString();
        this.url = in.readString();

        // Sized 2 to match the two flags that were written.
        final boolean[] b = new boolean[2];
        in.readBooleanArray(b);
        this.isPopular = b[0];
        this.isMfa = b[1];
    }
}
