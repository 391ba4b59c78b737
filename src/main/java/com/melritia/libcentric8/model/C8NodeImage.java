/*
 * Wraps an IC8Node held in base and adds image data to it: a thumbnail, an image array, a code, a
 * season node, and active and favorite flags. Most node calls are forwarded to base. When base is
 * null, getters return a default and most setters first create an empty C8Node. The static
 * generate(JSONObject, ...) builds the instance from its JSON, then resolves image URLs and the
 * parent season through a map of node JSON keyed by URL, and sets the favorite flag from a
 * favorites map. copy and updateValues carry the image-specific state across, copying images and
 * season.
 */
package com.melritia.libcentric8.model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeImage implements IC8NodeImage {

    /**
     * Delegate for every node-level call. It can become null through setBase(null), which is why
     * most members check it first.
     */
    IC8Node base;
    C8Images thumbnail;
    /**
     * Starts as an empty array, so getImages and getLastModifyTime have something to iterate
     * before setImages runs.
     */
    C8Images[] images = new C8Images[0];
    String code;
    /**
     * Can point to this very instance when the node is its own parent season; copy keeps that
     * self-reference.
     */
    IC8Node season;
    /**
     * Defaults to true, and the JSON constructor also falls back to true when "Active" is absent.
     */
    boolean isActive = true;
    boolean isFavorite;

    public C8NodeImage() {

        base = new C8Node();
    }


    public C8NodeImage(IC8Node node) {
        base = node;
    }


    /**
     * Builds base through AttrMetaInfo and an initial thumbnail from the same JSON object;
     * generate may later replace that thumbnail.
     */
    public C8NodeImage(JSONObject jo) throws JSONException {

        base = AttrMetaInfo.buildFullIC8Node(jo);
        thumbnail = new C8Images(jo);
        code = jo.optString("Code");
        isActive = jo.optBoolean("Active", true);
        // A missing "CntStyle" is stored on base as -1.
        int cnt = jo.optInt("CntStyle", -1);
        base.setCntStyleCounter(cnt);

        // optString gives an empty string rather than null when the key is absent, so the equals
        // call below is never made on null.
        String seasonUrl = jo.optString("ParentSeason");
        base.setParentSeason(seasonUrl);

        // A node whose parent season URL is its own URL acts as its own season. generate replaces
        // this when the nodes map holds JSON for that URL.
        if (seasonUrl.equals(base.getUrl())) {
            setSeasonNode(this);
        }
    }

    /**
     * this() first creates a default C8Node, which the factory-generated node then replaces.
     */
    public C8NodeImage(String url) {
        this();
        base = NodeFactory.getInstance().generateNode(url);
    }

    public static IC8NodeImage generate(String url) {
        return new C8NodeImage(url);
    }

    /**
     * nodes maps URLs to node JSON and favorites is keyed by URL. Images and the season are
     * resolved only when nodes is non-null, and the favorite flag is set only when favorites is
     * non-null.
     */
    public static IC8NodeImage generate(JSONObject nodeJSON, Map<String, JSONObject> nodes, Map<String, IC8Node> favorites) throws JSONException {
        C8NodeImage imageNode = new C8NodeImage(nodeJSON);

        if (nodes != null) {
            // "Images" maps attribute names to image URLs; the entry under the empty-string key
            // names the thumbnail.
            JSONObject imagesJS = nodeJSON.optJSONObject("Images");
            if (imagesJS != null) {
                String thumbnail = null;

                int len = imagesJS.length();
                LinkedHashMap<String, C8Images> images = new LinkedHashMap<String, C8Images>(len);
                Iterator<String> keys = imagesJS.keys();
                while (keys.hasNext()) {
                    String attrName = keys.next();
                    String imageUrl = imagesJS.getString(attrName);
                    // An entry whose URL is not a key in nodes is skipped entirely, including as
                    // the thumbnail.
                    JSONObject imageDetailsJS = nodes.get(imageUrl);
                    if (imageDetailsJS != null) {
                        if (attrName.equals("")) {
                            thumbnail = imageUrl;
                        }
                        // The empty-key entry becomes an image only when it is the sole entry. If
                        // several keys share a URL, the first one iterated keeps it. Example: {"":
                        // u1, "Back": u2} sets thumbnail to u1 but adds only u2, so no image
                        // matches u1 and the constructor's thumbnail stays.
                        if ((len == 1 || !attrName.equals("")) && !images.containsKey(imageUrl)) {
                            C8Images img = new C8Images(imageDetailsJS);
                            img.setKey(attrName);
                            img.setDurl(imageUrl);
                            images.put(imageUrl, img);
                        }
                    }
                }

                C8Images[] imagesValues = new C8Images[images.size()];
                int i = 0;
                for (String imageUrl : images.keySet()) {
                    C8Images imageValue = images.get(imageUrl);
                    imagesValues[i] = imageValue;
                    // Each image's flag comes from comparing its URL with the empty-key URL, and
                    // the matching image also replaces the thumbnail built in the constructor.
                    boolean isThumb = false;
                    if (thumbnail != null) {
                        isThumb = thumbnail.equals(imageValue.getDurl());
                    }
                    imagesValues[i].setThumbnail(isThumb);
                    if (isThumb) {
                        imageNode.setThumbnailUrl(imageValue);
                    }
                    i++;
                }
                // Sorting happens after the flags are set, so the final order comes from
                // C8ImagesComparator rather than from JSON key order.
                Arrays.sort(imagesValues, new C8ImagesComparator());
                imageNode.setImages(imagesValues);
            }

            // A season found in nodes replaces any self-reference set by the constructor.
            JSONObject seasonNode = nodes.get(imageNode.getParentSeason());
            if (seasonNode != null) {
                imageNode.setSeasonNode(new C8Node(seasonNode));
            }
        }
        if (favorites != null) {
            imageNode.setFavorite(favorites.keySet().contains(imageNode.getUrl()));
        }
        return imageNode;
    }


    public IC8Node getBase() {
        return base;
    }


    public void setBase(IC8Node mdoel) {
        this.base = mdoel;
    }


    public C8Images getThumbnailUrl() {
        return thumbnail;
    }


    public void setThumbnailUrl(C8Images thumbnail) {
        this.thumbnail = thumbnail;
    }


    public String getCode() {
        return code;
    }


    public void setCode(String image) {
        this.code = image;
    }


    public IC8Node getSeasonNode() {
        return season;
    }


    public void setSeasonNode(IC8Node season) {
        this.season = season;
    }


    public String getUrl() {
        return base != null ? base.getUrl() : "";
    }


    /**
     * Setters of this shape create an empty C8Node when base is null, so the value is kept rather
     * than dropped.
     */
    public void setUrl(String url) {
        if (base == null) {
            base = new C8Node();
        }
        base.setUrl(url);
    }


    public String getName() {
        return base != null ? base.getName() : "";
    }


    public void setName(String url) {
        if (base == null) {
            base = new C8Node();
        }
        base.setName(url);
    }


    public String getType() {
        return base != null ? base.getType() : null;
    }


    public void setType(String url) {
        if (base == null) {
            base = new C8Node();
        }
        base.setType(url);
    }


    public String getParent() {
        return base != null ? base.getParent() : "";
    }


    public void setParent(String url) {
        if (base == null) {
            base = new C8Node();
        }
        base.setParent(url);
    }


    public IC8NodeImage getParentNode() {
        return base != null ? base.getParentNode() : null;
    }


    public void setParentNode(IC8NodeImage parentNode) {
        if (base == null) {
            base = new C8Node();
        }
        base.setParentNode(parentNode);
    }


    public String getParentSeason() {
        return base.getParentSeason();
    }


    public void setParentSeason(String url) {
        if (base == null) {
            base = new C8Node();
        }
        base.setParentSeason(url);
    }


    public Map<String, C8ChangeNodeAttribute> getChangeAttributes() {
        return base != null ? base.getChangeAttributes() : null;
    }


    public void setChangeAttributes(Map<String, C8ChangeNodeAttribute> changeAttributes) {
        if (base == null) {
            base = new C8Node();
        }
        base.setChangeAttributes(changeAttributes);

    }


    public void putChangeAttribute(C8ChangeNodeAttribute changedAttr) {
        if (base == null) {
            base = new C8Node();
        }
        base.putChangeAttribute(changedAttr);
    }


    public C8ChangeNodeAttribute removeChangeAttribute(String url) {
        if (base == null) {
            return null;
        }
        return base.removeChangeAttribute(url);
    }


    public boolean isActive() {
        return isActive;
    }


    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }


    public boolean isFavorite() {
        return isFavorite;
    }


    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }


    public C8Images[] getImages() {
        return images;
    }


    public void setImages(C8Images[] images) {
        this.images = images;
    }


    public Hierarchy getHierarchy() {
        return base.getHierarchy();
    }


    public void setHierarchy(Hierarchy hierarchy) {
        base.setHierarchy(hierarchy);
    }


    public void addHierarchyObject(IC8NodeImage node) {
        base.addHierarchyObject(node);
    }


    public IC8NodeImage findHierarchyObject(String type) {
        return base.findHierarchyObject(type);
    }


    public int getCntStyleCounter() {
        return base != null ? base.getCntStyleCounter() : -1;
    }


    public void setCntStyleCounter(int cntStyleCounter) {
        if (base == null) {
            base = new C8Node();
        }
        base.setCntStyleCounter(cntStyleCounter);

    }


    public String getNameCnt() {
        if (base == null) {
            return null;
        }
        return base.getNameCnt();
    }


    public void setPos(int pos) {
        if (base == null) {
            base = new C8Node();
        }
        base.setPos(pos);
    }


    public int getPos() {
        return base != null ? base.getPos() : -1;
    }


    public String getFavUrl() {
        return base != null ? base.getFavUrl() : null;
    }


    public void setFavUrl(String favUrl) {
        if (base == null) {
            base = new C8Node();
        }
        base.setFavUrl(favUrl);
    }


    public List<IC8Node> findChildren(String type) {
        if (base == null) {
            return null;
        }
        return base.findChildren(type);
    }


    public IC8Node getChild(String url) {
        if (base == null) {
            return null;
        }
        return base.getChild(url);
    }


    public void putChild(IC8Node child) {
        if (base == null) {
            base = new C8Node();
        }
        base.putChild(child);

    }


    public void putChild(JSONObject created) {
        if (base == null) {
            base = new C8Node();
        }
        base.putChild(created);
    }


    public void putChild(JSONArray created) {

    }


    public IC8Node removeChild(String url) {
        if (base == null) {
            return null;
        }
        return base.removeChild(url);
    }


    public void removeChildsByType(String type) {
        if (base == null) {
            return;
        }
        base.removeChildsByType(type);
    }


    /**
     * With no base, all three rights checks report true.
     */
    public boolean hasRightsAdmin() {
        return base != null ? base.hasRightsAdmin() : true;
    }


    public boolean hasRightsWrite() {
        return base != null ? base.hasRightsWrite() : true;
    }


    public boolean hasRightsRead() {
        return base != null ? base.hasRightsRead() : true;
    }


    public long getCreationTime() {
        return base != null ? base.getCreationTime() : -1;
    }


    public long getPublishTime() {
        return base != null ? base.getPublishTime() : -1;
    }


    /**
     * Newer publish time sorts first. With this at 100 and another at 200, the difference is 100
     * and the result is 1, so this sorts after. A null argument returns 1.
     */
    public int compareTo(IC8Node another) {
        if (another == null) {
            return 1;
        }
        long longResult = another.getPublishTime() - getPublishTime();
        if (longResult == 0) {
            return 0;
        }
        return longResult < 0 ? -1 : 1;
    }


    public IC8NodeImage getC8NodeImage() {
        return base != null ? base.getC8NodeImage() : null;
    }


    public void setC8NodeImage(IC8NodeImage nodeImage) {
        if (base != null) {
            base.setC8NodeImage(nodeImage);
        }
    }


    public Map<String, IC8Node> getAllChild() {
        return base != null ? base.getAllChild() : new HashMap<String, IC8Node>(0);
    }

    /**
     * The three image-map operations always throw here; this class keeps its images in the array
     * field.
     */
    @Override
    public Map<String, C8Images> getAllC8Images() {
        throw new RuntimeException("Unsupported operation getAllC8Images");
    }


    public void putC8Images(C8Images image) {
        throw new RuntimeException("Unsupported operation putC8Images");
    }


    public void removeC8NodeImage(String url) {
        throw new RuntimeException("Unsupported operation removeC8NodeImage");
    }

    /**
     * Returns the largest of base's last modify time (-1 without base) and every image's publish
     * time. With base at 500 and images at 300 and 800, the result is 800.
     */
    @Override
    public long getLastModifyTime() {
        long retValue = base != null ? base.getLastModifyTime() : -1;
        if (images != null) {
            for (C8Images image : images) {
                long imageTime = image.getPublishTime();
                if (imageTime > retValue) {
                    retValue = imageTime;
                }
            }
        }
        return retValue;
    }


    public Map<String, C8ChangeNodeAttribute> getChangeAttributesTranslated() {
        return base != null ? base.getChangeAttributesTranslated() : new HashMap<String, C8ChangeNodeAttribute>(0);
    }


    public void setChangeAttributesTranslated(Map<String, C8ChangeNodeAttribute> changeAttributes) {
        if (base == null) {
            base = new C8Node();
        }
        base.setChangeAttributesTranslated(changeAttributes);
    }


    public void putChangeAttributeTranslated(C8ChangeNodeAttribute changedAttr) {
        if (base == null) {
            base = new C8Node();
        }
        base.putChangeAttributeTranslated(changedAttr);
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append(base != null ? base.toString() : " !!!null base!!!");
        builder.append(" code:").append(code);
        builder.append(" isActive:").append(isActive);
        builder.append(" isFavorite:").append(isFavorite);
        return builder.toString();
    }


    /**
     * The copy starts from the no-arg constructor. If base is null, the copy keeps that fresh
     * C8Node instead of a null base.
     */
    public IC8Node copy() {
        C8NodeImage node = new C8NodeImage();
        if (base != null) {
            node.base = base.copy();
        }
        if (thumbnail != null) {
            node.thumbnail = thumbnail.copy();
        }
        if (images != null) {
            node.images = new C8Images[images.length];
            for (int i = 0; i < images.length; i++) {
                node.images[i] = images[i].copy();
            }
        }
        node.code = code;
        // A self-referencing season is mapped to the copy itself; calling copy on it would call
        // this same method again without end.
        if (season == this) {
            node.season = node;
        } else if (season != null) {
            node.season = season.copy();
        }
        node.isActive = isActive;
        node.isFavorite = isFavorite;
        return node;
    }


    /**
     * Updates base first. The image state is taken only when the argument is a C8NodeImage. The
     * thumbnail is shared by reference, while images and season are copied.
     */
    public void updateValues(IC8Node node) {
        if (base != null) {
            base.updateValues(node);
        }
        if (node instanceof C8NodeImage) {
            C8NodeImage imageNode = (C8NodeImage) node;
            thumbnail = imageNode.thumbnail;
            int imagesLen = 0;
            if (imageNode.images != null) {
                imagesLen = imageNode.images.length;
            }
            images = new C8Images[imagesLen];
            for (int i = 0; i < imagesLen; i++) {
                images[i] = imageNode.images[i].copy();
            }
            code = imageNode.code;
            season = imageNode.season != null ? imageNode.season.copy() : null;
            isActive = imageNode.isActive;
            isFavorite = imageNode.isFavorite;
        }
    }


    /**
     * Only base attributes change; the thumbnail, images, code, season and flags stay as they are.
     */
    public void updateAttributes(IC8Node node) {
        if (base != null) {
            base.updateAttributes(node);
        }
    }
}
