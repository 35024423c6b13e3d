/*
 * Serializable id and hash of an answered photo, plus the server's success flag.
 */
package ru.garnotor.sharmix;

import java.io.Serializable;

public class PhotoAnswerObject implements Serializable{
	
	private static final long serialVersionUID = 6789785362020736867L;
	int id;
	String hash;
	boolean success;
}
