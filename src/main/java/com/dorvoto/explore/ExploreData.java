/*
 * Models one explore item; writeToParcel stores the whole object as one Gson JSON string and
 * CREATOR parses it back, so every field Gson serializes survives a parcel round trip.
 */
package com.dorvoto.explore;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvoto.api.GsonUtil;
import com.dorvoto.db.entities.Property;
import com.dorvoto.db.entities.User;
import com.dorvoto.db.utils.CachedProps;

import java.util.Collection;
import java.util.Date;

public class ExploreData implements Parcelable {

    protected ExploreData(Parcel in) {
        index = in.readInt();
        initialImageUrl = in.readString();
        likeCount = in.readInt();
        commentCount = in.readInt();
    }


    public static final Creator<ExploreData> CREATOR = new Creator<ExploreData>() {
        @Override
        public ExploreData createFromParcel(Parcel in) {
            return GsonUtil.getGson().fromJson(in.readString(), ExploreData.class);
        }

        @Override
        public ExploreData[] newArray(int size) {
            return new ExploreData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(GsonUtil.getGson().toJson(this));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long id = -1;
    public User user;
    public String initialImageUrl;
    public String name;
    public String description;
    public String vanityId;
    public Collection<Property> properties;
    private CachedProps cachedProps;
    public String uuid;
    public Date dateCreated;
    public int version;
    public int index;
    public int likeCount;
    /**
     * Rewritten in place by ExploreCache.updateCommentsCount after a local comment add; the
     * comment loader skips its fetch while it is zero.
     */
    public int commentCount;

    /**
     * Built from properties on the first call and reused after that, so later changes to
     * properties are not reflected.
     */
    public CachedProps getProps() {
        if (cachedProps == null) {
            cachedProps = new CachedProps(properties);
        }
        return cachedProps;
    }
}
