/*
 * Serializable photo record passed between screens: coordinates, caption, id, hash, highlight
 * flags, image bytes.
 */
package ru.garnotor.sharmix;

import java.io.Serializable;

public class PhotoObject implements Serializable {
	private static final long serialVersionUID = 3497156483659976297L;
	Float lat;
	Float lng;
	String text;
	int id;
	boolean trusted=false;
	boolean motd=false;
	String hash;
	byte image[] = null;

}
