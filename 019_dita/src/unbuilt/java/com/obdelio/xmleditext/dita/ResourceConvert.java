/*
 * Copies resources and, when packaging is expected, converts images whose extension is not in an
 * allowed list. The list is parsed from a trailing *.{ext,...} pattern in resourcePath.
 * checkExtension chooses a target extension and stores a matching ImageConverter in the converter
 * field. copyResource then uses and clears that converter. The two calls therefore have to come in
 * that order for the same resource.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.convert.ResourceCopier;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.imagetoolkit.ImageConverter;
import com.obdelio.xmledit.imagetoolkit.ImageToolkit;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;

import java.io.File;
import java.net.URL;

/**
 * <p>Copies resources, converting images whose extension is not allowed to
 * one of the allowed extensions when an image converter is available.
 *
 */
public final class ResourceConvert extends ResourceCopier
{
	private String[] allowedExtensions;
	private ImageConverter converter;

	public ResourceConvert()
	{
		// An empty list means every extension is allowed.
		allowedExtensions = StringUtil.EMPTY_LIST;
	}

	public void parseParameters(String parameters)
	{
		super.parseParameters(parameters);

		if (resourcePath == null) {
			return;
		}

		int i = resourcePath.lastIndexOf("*.{");
		int iz = resourcePath.lastIndexOf('}');

		// The pattern is used only when its closing brace ends the path. Otherwise resourcePath is
		// left as is.
		if (i >=0 && iz == resourcePath.length() - 1) {
			String[] parts =
				StringUtil.split(resourcePath.substring(i + 3, iz), ',');

			String[] array = new String[parts.length];

			int nb = 0;
			for (int j = 0; j < parts.length; ++j) {
				String ext = parts[j].trim();

				if (ext.startsWith(".")) {
					ext = ext.substring(1);
				}

				if (ext.length() > 0) {
					array[nb++] = ext.toLowerCase();
				}
			}

			// If every part is empty, the allowed list stays empty, meaning all extensions are
			// allowed, but the pattern is still cut from the path.
			if (nb > 0) {
				if (nb != array.length) {
					allowedExtensions = new String[nb];
					System.arraycopy(array, 0, allowedExtensions, 0, nb);
				} else {
					allowedExtensions = array;
				}
			}

			if (i == 0) {
				resourcePath = "";
			} else {
				resourcePath = resourcePath.substring(0, i);

				if (resourcePath.endsWith(File.separator)) {
					resourcePath = resourcePath.substring(0, 
					                   resourcePath.length() - 1);
				}
			}

			// A path that consisted only of the pattern becomes null.
			if (resourcePath.length() == 0) {
				resourcePath = null;
			}
		}
	}

	protected boolean checkResource(URL url, String filePath, boolean packagingExpected)
	{
		// Resources are not checked.
		return true;
	}

	/**
	 * Clears converter on every call. Returns the source extension unchanged when packaging is not
	 * expected, when the extension is empty or already allowed, or when no restriction exists.
	 * Otherwise it tries the allowed extensions in declared order and the toolkits in order, and
	 * the first converter found decides the target. If no converter is found, the source extension
	 * is kept and converter stays null, so copyResource does a plain copy.
	 */
	protected String checkExtension(String extension, String filePath, boolean packagingExpected)
	{
		converter = null;

		if (!packagingExpected) {
			return extension;
		}

		if (extension == null ||
		    extension.length() == 0 ||
		    allowedExtensions.length == 0 ||
		    StringList.containsIgnoreCase(allowedExtensions, extension)) {
			return extension;
		}

		String srcExt = extension;
		String dstExt = null;

		ImageToolkit[] toolkits = ImageToolkits.getAll();
		// Fixed base names are used with the candidate extensions when asking each toolkit for a
		// converter.
		File src = new File("x." + srcExt);

		for (String allowed : allowedExtensions) {
			File dst = new File("y." + allowed);

			for (ImageToolkit tk : toolkits) {
				// This local shadows the field, which is assigned explicitly below.
				ImageConverter converter = tk.getImageConverter(src, dst);
				if (converter != null) {
					this.converter = converter;
					dstExt = allowed;
					break;
				}
			}

			if (dstExt != null) {
				break;
			}
		}

		return (dstExt != null) ? dstExt : srcExt;
	}

	/**
	 * Copies the resource to the target file, converting it first when
	 * {@link #checkExtension} has selected an image converter.
	 */
	protected void copyResource(URL sourceURL, String targetFile,
		boolean packagingExpected, File rootFile, Console err)
		throws Exception
	{
		if (converter == null) {
			super.copyResource(sourceURL, targetFile, packagingExpected,
				rootFile, err);
			return;
		}

		if (err != null) {
			err.showMessage(Msg.msg("RC.convertingImage",
				URLUtil.toLabel(sourceURL), rootFile),
				Console.MessageType.INFO);
		}

		// When the URL yields no local file, the content is first copied to a temporary file next
		// to rootFile, and that file is deleted afterwards.
		File srcFile = URLUtil.urlToFile(sourceURL);
		boolean isTmp = false;

		try {
			if (srcFile == null) {
				srcFile = File.createTempFile("__RC",
					"." + URLUtil.getExtension(sourceURL),
					rootFile.getParentFile());
				isTmp = true;

				FileUtil.copyFile(sourceURL, srcFile);
			}

			// The converted image is written to rootFile.
			converter.convertImage(srcFile, rootFile,
				StringUtil.EMPTY_LIST, err);
		} finally {
			// Cleared even on failure so the next resource is not converted by mistake.
			converter = null;

			if (isTmp && srcFile != null) {
				srcFile.delete();
			}
		}
	}
}
