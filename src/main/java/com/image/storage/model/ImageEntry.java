package com.image.storage.model;

/**
 * An image in the "myImage" folder; ImageFileUtils only declares lists of it.
 */
public class ImageEntry
{
}
