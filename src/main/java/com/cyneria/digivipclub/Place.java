/*
 * Holds one place's fields as public strings and makes them Parcelable. writeToParcel and the
 * private Parcel constructor must handle the same fields in the same order, since parcel values
 * carry no names. A new field has to be added at the same position in both, or every later field
 * will be read into the wrong slot. Android rebuilds single places and arrays of them through
 * CREATOR.
 */
package com.cyneria.digivipclub;

import android.os.Parcel;
import android.os.Parcelable;

public class Place implements Parcelable{

    public String Id;
    public String PlaceTypeId;
    public String CityId;
    public String CityText;
    public String DistrictId;
    public String DistrictText;
    public String AreaId;
    public String AreaText;
    public String Title;
    public String ShortDesc;
    public String MobileText;
    public String Phone;
    public String DiscountAmount;
    public String DiscountColor;
    public String MobileSmallImageUrl;
    public String MobileImageUrl;
    public String MobileImageUrl2;
    public String MobileImageUrl3;
    public String GroupBy;
    public String GroupByUrl;
    public String Latitude;
    public String Longitude;
    public String FacebookId;
    public String FoursquareId;
    public String Distance;
    public String Url;

    /**
     * Creates an empty Place for callers such as convertPlace to fill field by field; every field
     * starts as null.
     */
    public Place() {}

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        // writeString accepts null and readString returns it as null, so fields that were never
        // set survive the round trip.
        out.writeString(Id);
        out.writeString(PlaceTypeId);
        out.writeString(CityId);
        out.writeString(CityText);
        out.writeString(DistrictId);
        out.writeString(DistrictText);
        out.writeString(AreaId);
        out.writeString(AreaText);
        out.writeString(Title);
        out.writeString(ShortDesc);
        out.writeString(MobileText);
        out.writeString(Phone);
        out.writeString(DiscountAmount);
        out.writeString(DiscountColor);
        out.writeString(MobileSmallImageUrl);
        out.writeString(MobileImageUrl);
        out.writeString(MobileImageUrl2);
        out.writeString(MobileImageUrl3);
        out.writeString(GroupBy);
        out.writeString(GroupByUrl);
        out.writeString(Latitude);
        out.writeString(Longitude);
        out.writeString(FacebookId);
        out.writeString(FoursquareId);
        out.writeString(Distance);
        out.writeString(Url);

    }

    /**
     * Android finds this by reflection under the exact name CREATOR, so it must stay public,
     * static and final.
     */
    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            // Returns an array of the requested size whose slots are all null.
            return new Place[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them.
     */
    private Place(Parcel in) {

        Id = in.readString();
        PlaceTypeId = in.readString();
        CityId = in.readString();
        CityText = in.readString();
        DistrictId = in.readString();
        DistrictText = in.readString();
        AreaId = in.readString();
        AreaText = in.readString();
        Title = in.readString();
        ShortDesc = in.readString();
        MobileText = in.readString();
        Phone = in.readString();
        DiscountAmount = in.readString();
        DiscountColor = in.readString();
        MobileSmallImageUrl = in.readString();
        MobileImageUrl = in.readString();
        MobileImageUrl2 = in.readString();
        MobileImageUrl3 = in.readString();
        GroupBy = in.readString();
        GroupByUrl = in.readString();
        Latitude = in.readString();
        Longitude = in.readString();
        FacebookId = in.readString();
        FoursquareId = in.readString();
        Distance = in.readString();
        Url = in.readString();

    }
}
