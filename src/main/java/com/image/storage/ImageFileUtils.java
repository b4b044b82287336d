package com.image.storage;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.Toast;

import com.image.storage.model.ImageEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for files in the "myImage" folder on external storage. Files are matched by base
 * name, which is the part before the last dot.
 */
public class ImageFileUtils
{
 private static ArrayList<ImageEntry> cachedEntries = null;
 private static Context context;
 private static List<ImageEntry> entries = new ArrayList<ImageEntry>();

 // Returns 1 if a ".temp" file with the same base name is in the image folder, 2 for a ".jpg" one, 0 otherwise
 public static int getFileStatus(String fileName)
 {
   String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/myImage/";
   File dir = new File(dirPath);
   // Creating the folder first gives listFiles a directory to read, even on first use.
   if (!dir.exists())
     dir.mkdirs();
   File[] files = new File(dirPath).listFiles();
   // fileName must contain a dot, or substring gets an index of -1; files without one are skipped.
   // For example, "a.b.jpg" has the base "a.b".
   String baseName = fileName.substring(0, fileName.lastIndexOf("."));
   for (int j = 0; j < files.length; j++)
   {
     File file = files[j];
     if (file.getName().lastIndexOf(".") < 0)
       continue;
     String name = file.getName().substring(0, file.getName().lastIndexOf("."));
     String extension = file.getName().substring(file.getName().lastIndexOf("."));
     // The first file with the same name decides the result. listFiles has no fixed order, so if
     // both a.temp and a.jpg exist, either 1 or 2 may come back.
     if (name.equals(baseName))
     {
       if (extension.equals(".temp"))
         return 1;
       if (extension.equals(".jpg"))
         return 2;
     }
   }
   return 0;
 }

 public static boolean isPackageInstalled(Context appContext, String packageName)
 {
   // Also stores appContext in the static field.
   context = appContext;
   PackageInfo packageInfo;
   try
   {
     packageInfo = appContext.getPackageManager().getPackageInfo(packageName, 0);
   }
   catch (Exception e)
   {
     e.printStackTrace();
     packageInfo = null;
   }
   // Any exception, including NameNotFoundException for an absent package, gives false.
   return packageInfo != null;
 }

 // Strips the last extension from the matching file in the image folder and returns its new path, or null if none matches
 public static String renameImageFile(Context appContext, String fileName)
 {
   String newPath;
   String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/myImage/";
   File dir = new File(dirPath);
   if (!dir.exists())
   {
     Toast.makeText(appContext, "文件不存在", Toast.LENGTH_SHORT).show();
     return null;
   }
   File[] files = dir.listFiles();
   for (int i = 0; i < files.length; i++)
   {
     File file = files[i];
     if (file.getName().equals(fileName))
     {
       // For example, "photo.jpg.temp" becomes "photo.jpg". A failed rename returns null.
       newPath = dirPath + file.getName().substring(0, file.getName().lastIndexOf("."));
       if (!file.renameTo(new File(newPath)))
         newPath = null;
       return newPath;
     }
   }
   return null;
 }

 public static void deleteTempFile(String fileName)
 {
   String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/myImage/";
   File[] files = new File(dirPath).listFiles();
   // listFiles gives null when the folder is missing or unreadable, and then nothing is deleted.
   if (files == null)
     return;
   if (fileName.contains("."))
     fileName = fileName.substring(0, fileName.lastIndexOf("."));
   for (int i = 0; i < files.length; i++)
   {
     File file = files[i];
     if (file.getName().lastIndexOf(".") < 0)
       continue;
     String name = file.getName().substring(0, file.getName().lastIndexOf("."));
     String extension = file.getName().substring(file.getName().lastIndexOf("."));
     if ((name.equals(fileName)) && (extension.equals(".temp")))
     {
       file.delete();
       // Only the first matching .temp file is deleted.
       break;
     }
   }
 }
}
