/*
 * Models one game with final fields. A Game is built either from a JSON object or from a Parcel,
 * so it can travel in intent extras. The JSON constructor falls back to defaults when keys are
 * missing: 0, empty strings, false, and empty lists. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them. Poster and gallery images are each held as a nested
 * set of four size URLs, which can pick the first non-empty one by a fixed preference.
 */
package com.belmera.cloud.games;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Game implements Parcelable {

    // ========== FIELDS ==========
    private final int id;
    private final int appId;
    private final String title;
    private final String description;
    private final ImageUrlCollection posterImageUrls;
    private final List<ImageUrlCollection> galleryImageUrls;
    private final List<String> categories;
    private final String ageRating;
    private final boolean isNew;
    private final boolean isVip;
    private final boolean hasDubbing;
    private final boolean hasSubtitle;

    // ========== CONSTRUCTOR ==========
    public Game(JSONObject json) {
        // optInt returns 0 when the key is missing or not numeric, so an absent id and an id of 0
        // look the same.
        this.id = json.optInt("id");
        this.title = json.optString("title");
        this.description = json.optString("description");
        // A missing poster object still yields a collection whose four URLs are all empty, so
        // posterImageUrls is never null after JSON parsing.
        this.posterImageUrls = new ImageUrlCollection(json.optJSONObject("poster_image_urls"));
        this.galleryImageUrls = new ArrayList<>();

        JSONArray galleryArray = json.optJSONArray("gallery_image_urls");
        if (galleryArray != null) {
            for (int i = 0; i < galleryArray.length(); i++) {
                // A gallery entry that is not an object gives a null JSONObject, which becomes an
                // all-empty collection rather than being skipped. The gallery list therefore keeps
                // the same length as the JSON array.
                this.galleryImageUrls.add(new ImageUrlCollection(galleryArray.optJSONObject(i)));
            }
        }

        this.categories = new ArrayList<>();
        JSONArray categoriesArray = json.optJSONArray("categories");
        if (categoriesArray != null) {
            for (int i = 0; i < categoriesArray.length(); i++) {
                // A category entry is read with optString, so a missing entry gives an empty
                // string and a non-string value is stored in its string form.
                this.categories.add(categoriesArray.optString(i));
            }
        }

        this.ageRating = json.optString("age_rating");
        this.appId = json.optInt("app_id", 0);

        this.isNew = json.optBoolean("is_new", false);
        this.isVip = json.optBoolean("is_vip", false);
        this.hasDubbing = json.optBoolean("has_dubbing", false);
        this.hasSubtitle = json.optBoolean("has_subtitle", false);
    }

    // ========== PARCELABLE IMPLEMENTATION ==========
    protected Game(Parcel in) {
        // Each read must mirror writeToParcel exactly, in order and in type. For example, appId is
        // read after ageRating because it is written there. Reordering either side would shift
        // every later field.
        id = in.readInt();
        title = in.readString();
        description = in.readString();

        // The nested class's loader is passed so the parcelled poster collection can be recreated.
        posterImageUrls = in.readParcelable(ImageUrlCollection.class.getClassLoader());
        galleryImageUrls = in.createTypedArrayList(ImageUrlCollection.CREATOR);
        categories = in.createStringArrayList();
        ageRating = in.readString();
        appId = in.readInt();

        // Booleans travel as single bytes, 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        isNew = in.readByte() != 0;
        isVip = in.readByte() != 0;
        hasDubbing = in.readByte() != 0;
        hasSubtitle = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(description);

        // The poster is written with its class name through writeParcelable, while gallery items
        // use writeTypedList. That is why the reading side uses readParcelable for one and CREATOR
        // for the other.
        dest.writeParcelable(posterImageUrls, flags);
        dest.writeTypedList(galleryImageUrls);
        dest.writeStringList(categories);
        dest.writeString(ageRating);
        dest.writeInt(appId);

        dest.writeByte((byte) (isNew ? 1 : 0));
        dest.writeByte((byte) (isVip ? 1 : 0));
        dest.writeByte((byte) (hasDubbing ? 1 : 0));
        dest.writeByte((byte) (hasSubtitle ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this CREATOR to rebuild Game objects from parcels, for example when the list
     * arrives through getParcelableArrayListExtra.
     */
    public static final Creator<Game> CREATOR = new Creator<Game>() {
        @Override
        public Game createFromParcel(Parcel in) {
            return new Game(in);
        }

        @Override
        public Game[] newArray(int size) {
            return new Game[size];
        }
    };

    // ========== HELPER CLASS: ImageUrlCollection ==========
    public static class ImageUrlCollection implements Parcelable {
        public final String full, large, medium, thumbnail;

        public ImageUrlCollection(JSONObject json) {
            if (json == null) {
                // With no JSON object, all four sizes are set to empty strings, so getOptimalUrl
                // returns an empty string instead of null.
                full = large = medium = thumbnail = "";
                return;
            }
            // The explicit "" fallback keeps every field non-null, which the isEmpty checks in
            // getOptimalUrl depend on.
            full = json.optString("full", "");
            large = json.optString("large", "");
            medium = json.optString("medium", "");
            thumbnail = json.optString("thumbnail", "");
        }

        /**
         * The four sizes are read in the same order writeToParcel writes them.
         */
        protected ImageUrlCollection(Parcel in) {
            full = in.readString();
            large = in.readString();
            medium = in.readString();
            thumbnail = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(full);
            dest.writeString(large);
            dest.writeString(medium);
            dest.writeString(thumbnail);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ImageUrlCollection> CREATOR = new Creator<ImageUrlCollection>() {
            @Override
            public ImageUrlCollection createFromParcel(Parcel in) {
                return new ImageUrlCollection(in);
            }

            @Override
            public ImageUrlCollection[] newArray(int size) {
                return new ImageUrlCollection[size];
            }
        };

        /**
         * The first non-empty URL wins. For example, with large "" and medium "m.jpg", the result
         * is "m.jpg". If all four are empty, the empty thumbnail is returned.
         */
        public String getOptimalUrl() {
            // ترتیب اولویت: large، medium، full، thumbnail
            if (!large.isEmpty()) return large;
            if (!medium.isEmpty()) return medium;
            if (!full.isEmpty()) return full;
            return thumbnail;
        }
        
        public String getFullUrl() {
            return full;
        }
    }

    // ========== GETTERS ==========
    public int getId() { return id; }
    public int getAppId() { return appId; } // Getter for App ID
    public String getTitle() { return title; }
    public String getDescription() { return description; }

    public String getPosterImageUrl() {
        // The null guard covers a poster that was never set, and returns an empty string in that
        // case.
        return posterImageUrls != null ? posterImageUrls.getOptimalUrl() : "";
    }

    public String getPosterFullUrl() {
        return posterImageUrls != null ? posterImageUrls.getFullUrl() : "";
    }

    /**
     * The internal list is returned directly, not copied, so changes made by a caller alter this
     * game's gallery. The same holds for getCategories.
     */
    public List<ImageUrlCollection> getGalleryImageUrlCollections() { return galleryImageUrls; }
    public List<String> getCategories() { return categories; }
    public String getAgeRating() { return ageRating; }

    public boolean isNew() { return isNew; }
    public boolean isVip() { return isVip; }
    public boolean hasDubbing() { return hasDubbing; }
    public boolean hasSubtitle() { return hasSubtitle; }
}
