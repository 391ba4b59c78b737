/*
 * Holds one image entry from a JSON record: its URLs, name, creation and publish time stamps, and
 * flags for local, selected, thumbnail, deleted and offline-only use. setFromJson fills the record
 * from server JSON and is shared by the JSON constructor and update(). getUrl picks the URL to
 * show, and copy() duplicates every instance field.
 */
package com.melritia.libcentric8.model;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class C8Images implements Serializable {
    private static final String TAG = "C8Images";
    private String thumbnail;
    private String smallImage;
    private String viewable;
    String durl;
    private boolean isLocal;
    boolean isSelected;
    String key;
    long ct;//created Time Stamp
    long pt;//published time Stamp
    String name;
    boolean isThumbnail;
    boolean isDeleted;
    boolean isOfflineOnly;

    public String getDurl() {
        return durl;
    }

    public void setDurl(String durl) {
        this.durl = durl;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public C8Images() {

    }

    public C8Images(JSONObject json) {
        setFromJson(json);
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getSmallImage() {
        return smallImage;
    }

    public void setSmallImage(String smallImage) {
        this.smallImage = smallImage;
    }

    public String getViewable() {
        return viewable;
    }

    public void setViewable(String viewable) {
        this.viewable = viewable;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setIsLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void update(JSONObject json) {
        setFromJson(json);
    }

    /**
     * Only the URL fields, name and time stamps are read from the JSON. isLocal and isSelected are
     * reset to false each time, while key, isThumbnail, isDeleted and isOfflineOnly keep their
     * current values, so update() clears any selection.
     */
    void setFromJson(JSONObject jsonObject) {
        thumbnail = jsonObject.optString("Thumbnail");
        smallImage = jsonObject.optString("SmallImage");
        viewable = jsonObject.optString("Viewable");
        // The $URL value is kept in durl, and getUrl returns it for images that are not local.
        final String optString = jsonObject.optString("$URL");
        durl = optString;
        if (thumbnail == null && smallImage == null && viewable == null) {
            viewable = optString;
            smallImage = optString;
            thumbnail = optString;
        }
        name = jsonObject.optString("$Name");
        isLocal = false;
        isSelected = false;

        String CTs = jsonObject.optString("$CT");
        if (!TextUtils.isEmpty(CTs)) {
            try {
                // Parsed as an int and then widened to long, so text outside the int range fails
                // as well. "1500" gives 1500, while "12345678901" and "abc" both give -1; a
                // missing value also gives -1.
                ct = Integer.parseInt(CTs);
            } catch (Throwable ignored) {
                ct = -1L;
            }
        }else {
            ct = -1L;
        }

        String PTs = jsonObject.optString("$PT");//Published Time Stamp
        // When $PT is missing or empty, ModifiedAt is used instead. The result then goes through
        // the same int parse, with -1 for missing or bad text.
        if (TextUtils.isEmpty(PTs)) {
            PTs = jsonObject.optString("ModifiedAt");
        }
        if (!TextUtils.isEmpty(PTs)) {
            try {
                pt = Integer.parseInt(PTs);
            } catch (Throwable ignored) {
                pt = -1L;
            }
        }else {
            pt = -1L;
        }
    }

    public long getCreationTime() {
        return ct;
    }

    public long getPublishTime() {
        return pt;
    }

    public void setPublishTime(long pt) {
        this.pt = pt;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public boolean isThumbnail() {
        return isThumbnail;
    }

    /**
     * This overload takes a boolean and sets the isThumbnail flag; the String overload sets the
     * thumbnail URL.
     */
    public void setThumbnail(boolean thumbnail) {
        isThumbnail = thumbnail;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isOfflineOnly() {
        return isOfflineOnly;
    }

    public void setOfflineOnly(boolean offlineOnly) {
        isOfflineOnly = offlineOnly;
    }

    public String getUrl() {
        // Local images are addressed by their thumbnail field, and the others by the $URL value.
        if(isLocal()) {
            return getThumbnail();
        }
        return getDurl();
    }


    @Override
    public String toString() {
        return "C8Images Object Key:" + key + " $URL:" + durl + " Thumbnail:" + thumbnail + " Small Image:" + smallImage + " Viewable:" + viewable + " IsLocal:" + isLocal + " isDeleted:" + isDeleted + " isOfflineOnly:" + isOfflineOnly + " isSelected:" + isSelected;
    }

    public C8Images copy(){
        // All thirteen instance fields are assigned one by one, including those that setFromJson
        // never sets.
        C8Images image = new C8Images();
        image.key = this.key;
        image.durl = this.durl;
        image.thumbnail = this.thumbnail;
        image.smallImage = this.smallImage;
        image.viewable = this.viewable;
        image.isLocal = this.isLocal;
        image.isSelected = this.isSelected;
        image.isDeleted = this.isDeleted;
        image.isOfflineOnly = this.isOfflineOnly;

        image.ct = this.ct;
        image.pt = this.pt;
        image.name = this.name;
        image.isThumbnail = this.isThumbnail;
        return image;
    }

}
