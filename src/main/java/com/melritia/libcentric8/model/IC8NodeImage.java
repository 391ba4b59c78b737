/*
 * Extends a node with image-facing state: an active flag, a favorite flag, a code string, a
 * thumbnail, an image array and a season node.
 */
package com.melritia.libcentric8.model;

public interface IC8NodeImage extends IC8Node {
    void setIsActive(boolean active);

    boolean isActive();

    boolean isFavorite();

    void setFavorite(boolean favorite);

    C8Images getThumbnailUrl();

    void setThumbnailUrl(C8Images thumbnailUrl);

    String getCode();

    void setCode(String code);

    C8Images[] getImages();

    void setImages(C8Images[] images);

    IC8Node getSeasonNode();

    void setSeasonNode(IC8Node seasonNode);
}
