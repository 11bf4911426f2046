/*
 * Writes a 60 by 40 pixel PNG and a document whose area uses calspair coordinates, parses it into
 * an image map, adds a pixel rectangle area and writes the map back. It then checks that the
 * written areaspec uses imagemap units and that the first area's coordinates have been turned into
 * pixels.
 */
package com.obdelio.xmleditext.docbook;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;
import com.obdelio.xmleditapp.cmd.imagemap.ImageMap;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

public class EditImageMapTest
{
    @Test
    public void calspairAreaKeepsItsPixelsWhenRewrittenAsImagemap()
        throws Exception
    {
        File dir = Files.createTempDirectory("eim").toFile();
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png",
                      new File(dir, "pic.png"));
        File xml = new File(dir, "doc.xml");
        Files.writeString(xml.toPath(),
            "<imageobjectco><areaspec><area id='a1' coords='0,0 5000,5000' linkends='x'/>" +
            "</areaspec><imageobject><imagedata fileref='pic.png'/></imageobject>" +
            "</imageobjectco>");
        Element co = new DocumentLoader().load(xml).getRootElement();

        // What OK does after a second area is drawn: written with units other/imagemap.
        EditImageMap cmd = new EditImageMap();
        ImageMap map = cmd.parseImageMap(co);
        map.areas = new ImageMap.Area[] {
            map.areas[0], new ImageMap.RectangleArea(new Rectangle(40, 0, 11, 11), "y", null) };
        cmd.editImageMap(map, co);

        Element areaspec = co.getChildElement(0);
        assertEquals("imagemap", areaspec.getAttribute(Name.get("otherunits")));
        // 0,0 5000,5000 covers the lower-left quarter of the 60 by 40 image, so in pixels it spans
        // x 0 to 30 and y 20 to 40, counted from the top.
        assertEquals("0,20,30,40", areaspec.getChildElement(0).getAttribute(Name.get("coords")));
    }
}
