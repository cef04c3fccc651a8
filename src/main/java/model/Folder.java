package model;

import java.util.ArrayList;

/** A folder (bucket) of the photo library and its images. */
public final class Folder {

    public final String name;
    /**
     * A raw list. PickerDialog fills it with Image objects only.
     */
    public final ArrayList images = new ArrayList();

    public Folder(String name) {
        this.name = name;
    }
}
