// Stand-in for the luminous "MultipleImagePick" gallery picker (package com.luminous.pick),
// written for this project because no Maven repository here serves that library. It holds only
// what the app calls.
package com.luminous.pick;

/**
 * One image of the device's gallery.
 */
public class CustomGallery {

    /**
     * The image file's path, as MediaStore's DATA column gives it.
     */
    public String sdcardPath;
}
