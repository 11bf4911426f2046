package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.util.Console;

import java.io.File;

/**
  High-level interface for converting an image stored in a file to another 
  image, also stored in a file.
  
  @see ImageToolkit#getImageConverter
*/
public interface ImageConverter 
{
   /**
     Converts an image stored in infile to another image and store the 
     result in outfile.
     
     @param infile File containing the image to convert.
     @param outfile The file where the new image is stored.
     @param opts Toolkit dependent options (can be null).
     @param cons Where diagnostic messages are displayed (can be
     null).
     @exception Exception If something goes wrong.
   */
   void convertImage(File infile, File outfile, 
      String[] opts, Console cons)
      throws Exception;
}
