/*
 * Backs a list view of recorded shots, with one row per map holding "time" and "split" strings,
 * numbered from 1 by position. Each row's remove button asks for confirmation, then deletes the
 * shot from the shared ResultList and rebuilds this adapter's rows from it, so the two stay in
 * step after removals. add only appends, so callers must call notifyDataSetChanged themselves.
 */
package com.evtenex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class MyCustomAdapter extends BaseAdapter implements ListAdapter {
	
    private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    private Context context;

    public MyCustomAdapter(Context context) {
        this.context = context;
    }
    
    public void clean()
    {
    	list.clear();
    	notifyDataSetChanged();
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int pos) {
        return list.get(pos);
    }

    public long getItemId(int pos) {
        // Ids are not used to tell rows apart; every row reports 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;


        // A recycled row view is reused as it is; only a null convertView inflates a new row.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.row, null);
        }

        TextView listItemText = (TextView) view.findViewById(R.id.listNumValue);
        listItemText.setText(String.valueOf(position+1));
        
        listItemText =	(TextView)view.findViewById(R.id.listTimeValue);
        listItemText.setText(list.get(position).get("time"));

        listItemText =	(TextView)view.findViewById(R.id.listSplitValue);
        listItemText.setText(list.get(position).get("split"));
        
        ImageButton btnRemove = (ImageButton)view.findViewById(R.id.btnRemove);
        // The listener is set again on every bind, so a recycled row removes the position it now
        // shows rather than the one it first displayed.
        btnRemove.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                remDialog(position);
            }
        });

        return view;
    }

    public void remDialog(int pos)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setMessage("Do you want to remove shot #" + (pos+1) + "?");
    	builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   processRemove(pos);
	           }
    	});
    			
    	builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                // User cancelled the dialog
	        	   dialog.cancel();
	           }
    	});
    	
    	builder.show();
 	
    	
    }
    
    private void processRemove(int position) {
    	
    	// removeShot also recomputes the next shot's split and notifies ResultList's listener, so
    	// the fresh snapshot taken below already holds the corrected split.
    	ResultList.getInstance().removeShot(position);
    	
    	list = ResultList.getInstance().getAsArrayList();
    	

    	notifyDataSetChanged();
    }
    
    public void add(HashMap<String , String> object) {
        list.add(object);
 
    }
    
}
