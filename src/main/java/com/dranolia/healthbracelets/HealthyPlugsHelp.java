/*
 * Help tab showing an expandable list of five titled groups, each holding one help text read from
 * resources when the adapter is built. On every resume all groups are collapsed and the group
 * whose index Global holds is expanded. A help tap in DiscoveryActivity therefore opens the
 * matching entry.
 */
package com.dranolia.healthbracelets;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dranolia.healthbracelets.utils.ChildrenActivity;
import com.dranolia.healthbracelets.utils.Global;

import java.util.ArrayList;
import java.util.List;

public class HealthyPlugsHelp extends ChildrenActivity{
	ExpandableListView elv;
	ELVAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_healthy_help);
		init();
	}
	
	void init(){
		elv = (ExpandableListView) findViewById(R.id.help_lv);
		adapter = new ELVAdapter(this);
		elv.setAdapter(adapter);
	}
	
	/**
	 * One help section: a title plus its child texts in the order they were added. getItem throws
	 * IndexOutOfBoundsException for a position past the end.
	 */
	class Group{
		ArrayList<String> items = new ArrayList<String>();
		String group;
		public Group(String g){
			this.group = g;
		}
		public String getGroupStr(){
			return this.group;
		}
		void addItem(String i){
			this.items.add(i);
		}
		String getItem(int pos){
			return this.items.get(pos);
		}
		int getChildrenCount(){
			return this.items.size();
		}
	}

	class ELVAdapter extends BaseExpandableListAdapter{
		List<Group> groups = new ArrayList<Group>();
		LayoutInflater inflater;
		public ELVAdapter(Context cxt){
			inflater = LayoutInflater.from(cxt);
			initGroups(cxt);
		}
		/**
		 * help_group must hold at least five names, or ArrayIndexOutOfBoundsException is thrown.
		 * The group order here defines the help indices 0 to 4 stored in Global.
		 */
		void initGroups(Context cxt){
			Resources res = cxt.getResources();
			String []groupsName = res.getStringArray(R.array.help_group);
			Group g = new Group(groupsName[0]);
			g.addItem(res.getString(R.string.help_group_bmi));
			groups.add(g);
			
			Group g1 = new Group(groupsName[1]);
			g1.addItem(res.getString(R.string.help_group_calorie));
			groups.add(g1);
			
			Group g2 = new Group(groupsName[2]);
			g2.addItem(res.getString(R.string.help_group_bodyage));
			groups.add(g2);
			
			Group g3 = new Group(groupsName[3]);
			g3.addItem(res.getString(R.string.help_group_fatrate));
			groups.add(g3);
			
			Group g4 = new Group(groupsName[4]);
			g4.addItem(res.getString(R.string.help_group_heartrate));
			groups.add(g4);
		}
		@Override
		public Object getChild(int grup, int pos) {
			return groups.get(grup).getItem(pos);
		}

		@Override
		public long getChildId(int grup, int pos) {
			// Child ids extend the group id by pos+1: group 2, child 0 gives 2*10+10+1 = 31, under
			// group id 30. Ids stay distinct while each group has at most nine children.
			return grup*10 + 10 + (pos+1);
		}

		@Override
		public View getChildView(int grup, int pos, boolean expanded, View v,
				ViewGroup parent) {
			TextView tv;
			// The inflated TextView is its own tag; a recycled view without a tag is replaced by a
			// fresh inflation.
			if(v == null || v.getTag() == null){
				tv = (TextView) inflater.inflate(R.layout.item_help_subitem, null);
				v = tv;
				v.setTag(tv);
			}
			else
				tv = (TextView) v.getTag();
				
			tv.setText(groups.get(grup).getItem(pos));
			return v;
		}

		@Override
		public int getChildrenCount(int grup) {
			return groups.get(grup).getChildrenCount();
		}

		@Override
		public Object getGroup(int grup) {
			return groups.get(grup);
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public long getGroupId(int grup) {
			return grup*10+10;
		}

		@Override
		public View getGroupView(int grup, boolean expanded, View v, ViewGroup parent) {
			TextView tv;
			if(v == null || v.getTag() == null){
				tv = (TextView) inflater.inflate(R.layout.item_help_group, null);
				v = tv;
				v.setTag(tv);
			}
			else
				tv = (TextView) v.getTag();
				
			tv.setText(groups.get(grup).getGroupStr());
			return v;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int grup, int pos) {
			// Children are read-only text and cannot be selected.
			return false;
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Groups are collapsed first, so only the group chosen through Global stays open.
		for(int x=0; x<elv.getAdapter().getCount(); x++){
			elv.collapseGroup(x);
		}
		elv.expandGroup(Global.getGlobal(this).getHelpIdx());
	}
}
