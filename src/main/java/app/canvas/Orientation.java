package app.canvas;

/**
 * Orientation of a project's device frame; stored in the "ui-prj-orientation" property as
 * "portrait" or "landscape".
 */
public enum Orientation {
	PORTRAIT,
	LANDSCAPE
}
