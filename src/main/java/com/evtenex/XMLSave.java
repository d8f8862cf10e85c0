/*
 * Writes a ResultList as an XML file named after the tag in a ShotTimer folder on external
 * storage. save must run first, since it sets the file that saveToFile writes; an existing file is
 * overwritten only after the user answers yes in a dialog. The root element is named by the tag
 * and holds one shot element per result with number, time and split attributes, and a toast
 * reports success or failure.
 */
package com.evtenex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class XMLSave {
	File newxmlfile;
	Context context;
	String tag;
	ResultList rl;

	public XMLSave(Context context, String tag, ResultList resList) {
		this.context = context;
		this.tag = tag;
		rl = resList;
	}

	private void saveToFile() {
		FileOutputStream fileos = null;
		try {
			fileos = new FileOutputStream(newxmlfile);
		} catch (FileNotFoundException e) {
			Log.e("FileNotFoundException", "can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();

		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, true);
			serializer.setFeature(
					"http://xmlpull.org/v1/doc/features.html#indent-output",
					true);
			serializer.startTag(null, tag);
			// Shot numbers start at one while list indices start at zero, e.g. three results give
			// numbers 1 to 3 for shots 0 to 2.
			for (int i = 1; i < rl.getCount() + 1; i++) {
				serializer.startTag(null, "shot");
				serializer.attribute(null, "number", String.valueOf(i));
				serializer.attribute(null, "time", String.valueOf(rl.getShot(i - 1).getTime()));
				serializer.attribute(null, "split", String.valueOf(rl.getShot(i - 1).getSplit()));
				serializer.endTag(null, "shot");
			}
			serializer.endTag(null, tag);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
			Toast toast = Toast.makeText(context, "Saved on SD card to " + tag + ".xml file", Toast.LENGTH_LONG);
			toast.show();
		} catch (Exception e) {
			if (fileos != null) {
				try {
					fileos.close();
				} catch (IOException ignored) {
				}
			}
			Toast toast = Toast.makeText(context, "Error occured while saving results.", Toast.LENGTH_LONG);
			toast.show();
			Log.e("Exception", "error occurred while creating xml file"
					+ e.toString());
		}

	}

	public void save() throws IOException {
		// Create a new folder in SD Card
		File mydir = new File(Environment.getExternalStorageDirectory() + "/ShotTimer/");
		mydir.mkdir();

		// Create the XML file for the results
		newxmlfile = new File(mydir, tag + ".xml");

		if (!newxmlfile.exists()) {
			try {
				// A failed createNewFile is only logged; saveToFile still runs, and opening the
				// stream there creates the file as well.
				newxmlfile.createNewFile();
			} catch (IOException e) {
				Log.e("IOException", "exception in createNewFile() method");
			}
			saveToFile();
		} else {
			Log.e("IOException", "File exists");
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setMessage("File already exists. Do you want to rewrite it?");
			alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					saveToFile();
				}
			});
			alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Answering no leaves the file as it is; the exception is caught here and only
					// printed, so the caller of save never sees it.
					try {
						throw new IOException();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			alert.show();
		}
	}
}
