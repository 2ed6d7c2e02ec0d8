package app.canvas;

import com.dorvoto.db.entities.Project;

import java.io.File;

/**
 * Names for a project's new screens: "image_" with the screen's number, and the extension of its
 * file.
 */
public class ImageNames {

	/**
	 * The number the next screen of the project gets, one past its current count.
	 */
	public static int nextImageIndex(Project project) {
		return project.numImages + 1;
	}

	/**
	 * Index 4 with "th_x.png" gives "image_4.png"; a file without an extension gives "image_4".
	 */
	public static String buildImageName(int index, File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return "image_" + index + (dot > 0 ? name.substring(dot) : "");
	}
}
