package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.xml.doc.Element;

import java.io.File;
import java.net.URL;

/**
  Low-level interface to an image toolkit. 

  <p>
  This app is shipped with two different image toolkits: a built-in toolkit,
  which is based Java AWT and implements the same image formats as AWT (JPG, 
  PNG and GIF), and an external toolkit, which can be configured to delegate
  image creation to some third-party program (aka converter).
  
  <p>
  Operations provided by the image toolkits (actually implemented by image 
  renderers and converters) are:
  <ul>
  <li>Create an image for a given remote resource</li>
  <li>Create an image for a given byte array</li>
  <li>Create an image for an arbitrary XML element</li>
  <li>Get the ideal width and height of an image for a given remote resource</li>
  <li>Get the ideal width and height of an image for a given byte array</li>
  <li>Get the ideal width and height of an image for an arbitrary XML element</li>
  <li>Convert an image in a given format to some other image format</li>
  </ul>
*/
public interface ImageToolkit 
{
   /**
     Returns toolkit name.
   */
   public abstract String getName();

   /**
     Returns a description of this image toolkit.
     May be null (in this case getName() should be returned).
   */
   public abstract String getDescription();
   
   /**
     Returns an ImageRenderer able to create an image file for the resource
     referenced by the given URL. Returns null if no such
     ImageRenderer exists.
   */
   public abstract ImageRenderer getImageRenderer(URL url); 

   /**
     Returns an ImageRenderer able to create an image for a byte array. Which, 
     in their turn, are the contents of an actual image file. Returns null if no 
     such ImageRenderer exists.
   */
   public abstract ImageRenderer getImageRenderer(byte[] bytes); 

   /**
     Returns an ImageRenderer able to create an image for an arbitrary XML 
     element. Returns null if no such ImageRenderer exists.
   */
   public abstract ImageRenderer getImageRenderer(Element element); 

   /**
     Returns an ImageConverter able to convert an image file given in some 
     format to another image file in a different format. Returns null if no 
     such ImageConverter exists.
     
     @param infile File containing the image to convert
     @param outfile File where the converted image (on the other hand, the
     file <em>infile</em> refers to the original image) must be saved
     @return An ImageConverter or null
   */
   public abstract ImageConverter getImageConverter(File infile, 
      File outfile); 
}
