/*
 * Holds one room as PrepareRoom read it, plus its panorama bitmap once a caller has loaded it;
 * roomBMP stays null until setRoomBMP is called.
 */
package com.dralaren.estate.see360;

import android.graphics.Bitmap;

/**
 * One room of a 360 package: its panorama image and its spot on the floor map, in a
 * 320x480 frame.
 */
public class Room {

	private int id;
	private String bitmapUrl;
	private int mapX;
	private int mapY;
	private Bitmap roomBMP;

	/**
	 * bitmapUrl already includes the package's urlRoot.
	 */
	public Room(int id, String bitmapUrl, int mapX, int mapY) {
		this.id = id;
		this.bitmapUrl = bitmapUrl;
		this.mapX = mapX;
		this.mapY = mapY;
	}

	/** 1-based, in the package's order. */
	public int getId() {
		return id;
	}

	public String getBitmapUrl() {
		return bitmapUrl;
	}

	public int getMapX() {
		return mapX;
	}

	public int getMapY() {
		return mapY;
	}

	public Bitmap getRoomBMP() {
		return roomBMP;
	}

	public void setRoomBMP(Bitmap roomBMP) {
		this.roomBMP = roomBMP;
	}
}
