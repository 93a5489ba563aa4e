/*
 * Downloads a 360 package's rooms.xml and turns each room element into a Room whose image path is
 * joined to urlRoot. Parsing is all or nothing: a missing attribute or a non-numeric id, mapx or
 * mapy drops the whole list. It makes a blocking network request, so it must run off the UI
 * thread.
 */
package com.dralaren.estate.see360;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.dralaren.estate.utils.WebTools;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a 360 package's room list, urlRoot + "rooms.xml":
 * &lt;rooms&gt;&lt;room id="1" image="room1.jpg" mapx="80" mapy="133"/&gt;...&lt;/rooms&gt;,
 * image relative to urlRoot, mapx/mapy the room's spot on the floor map urlRoot + mapFileName,
 * measured in the 320x480 frame that See360Activity.showMap scales to the map view.
 */
public class PrepareRoom {

	/** The floor map's file name under urlRoot. */
	public static String mapFileName = "map.jpg";

	/**
	 * The package's rooms in file order; empty when the list can't be had.
	 */
	public static List<Room> getData(Context ctx, int winWidth, int winHeight, String urlRoot) {
		List<Room> rooms = new ArrayList<Room>();
		String xml = WebTools.getDataByHttpClient(urlRoot + "rooms.xml");
		if (xml == null) {
			return rooms;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// Only room start tags count; the rooms wrapper and any other elements are passed
				// over.
				if (event == XmlPullParser.START_TAG && parser.getName().equals("room")) {
					// urlRoot and image are joined as plain text, so urlRoot carries its own
					// trailing separator; parseInt throws on a missing or non-numeric value.
					rooms.add(new Room(Integer.parseInt(parser.getAttributeValue(null, "id")),
							urlRoot + parser.getAttributeValue(null, "image"),
							Integer.parseInt(parser.getAttributeValue(null, "mapx")),
							Integer.parseInt(parser.getAttributeValue(null, "mapy"))));
				}
			}
		} catch (Exception e) {
			Log.i("PrepareRoom", e.toString());
			// Rooms parsed before the error are dropped, so callers get all rooms or none.
			rooms.clear();
		}
		return rooms;
	}
}
