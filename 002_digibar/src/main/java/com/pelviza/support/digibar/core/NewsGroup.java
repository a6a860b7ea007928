/*
 * Builds one collapsible group in the notifications view. The first constructor fills it with one
 * NewsComposite per item from the delegate's getNewElements, and the second lets the delegate fill
 * it and adds a title-bar toolbar when the delegate supplies actions. Expanding either kind calls
 * moveComposite, which works on the plugin's shared CompositeList: it collapses the last section
 * there and moves this one below it. It then marks this group active, stops its blinking and
 * stores the delegate's date, all under the group's id and name.
 */
package com.pelviza.support.digibar.core;

import com.pelviza.support.digibar.digiBarPlugin;
import com.pelviza.support.digibar.ui.views.NotificationsView;
import com.pelviza.support.digibar.utils.IdigiBar;
import com.pelviza.support.digibar.utils.NCViewUtils;
import com.pelviza.support.digibar.utils.NewsItem;

import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * This class defines the collapsible group sections
 * shown in the notifications view
 */
public class NewsGroup {

	/**
	 * Key passed to setActiveSection and setVariable, so it must identify this group within the
	 * plugin.
	 */
	private String id;
	private String name;//group name
	private String url;
	private IdigiBar delegate;

	private Composite main;//main Composite context
	private Composite groupComposite;//composite
	private FormToolkit toolKit;//toolKit
	private Link newsLink;//link text Url
	private Section groupSection;//section to show All
	private NotificationsView view;
	private ToolBarManager toolBarManager;
	private static final Color COLOR_WHITE = NCViewUtils.getStandardDisplay().getSystemColor(SWT.COLOR_WHITE);
	/**
	 * use it for the news groups
	 * @param groupName
	 * @param groupURL
	 * @param main
	 * @param toolKit
	 */
	public NewsGroup(String id,String groupName,String groupURL,IdigiBar delegate,Composite main,FormToolkit toolKit,
			NotificationsView view){
		this.id = id;
		this.name  = groupName;
		this.url   = groupURL;
		this.delegate = delegate;
		this.main  = main;
		this.toolKit = toolKit;
		this.view = view;
		// Read once here, so items that arrive later are not shown by this instance.
		ArrayList<NewsItem> children = delegate.getNewElements();

		groupSection   = toolKit.createSection(this.main,Section.TITLE_BAR
				| ExpandableComposite.COMPACT
				| ExpandableComposite.CLIENT_INDENT
				| ExpandableComposite.TWISTIE );
		groupSection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false,1,1));
		groupSection.setText(this.name);
		// Only expanding triggers moveComposite; collapsing a section does nothing here.
		groupSection.addExpansionListener(new ExpansionAdapter() {
			public void expansionStateChanged(ExpansionEvent e) {   
				if(e.getState() == true) {
					moveComposite();
				}        
			}
		});
		this.main.setBackground(COLOR_WHITE);

		groupComposite = toolKit.createComposite(groupSection, SWT.NORMAL);
		groupComposite.setLayout(new GridLayout(1, false));
		groupComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false,1,1));
		groupComposite.setBackground(COLOR_WHITE);

		// Each item becomes a NewsComposite parented to groupComposite; an empty list leaves the
		// section with an empty client.
		for(int i=0;i<children.size();i++){
			new NewsComposite(children.get(i),groupComposite);
		}
		// Set after the children exist, so the section expands to show the finished composite.
		groupSection.setClient(groupComposite);

	}
	/**
	 * constructor where the delegate fills the group composite itself
	 * @param groupName
	 * @param toolKit
	 * @param main
	 */
	public NewsGroup(String id,String groupName,FormToolkit toolKit,Composite main,IdigiBar delegate,NotificationsView view){
		this.id = id;
		this.name = groupName;
		this.delegate = delegate;
		this.main     = main;
		this.toolKit  = toolKit;
		this.view = view;
		groupSection   = toolKit.createSection(this.main, ExpandableComposite.COMPACT|ExpandableComposite.TWISTIE|Section.TITLE_BAR);
		groupSection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false,1,1));
		groupSection.setText(this.name);
		groupSection.addExpansionListener(new ExpansionAdapter() {
			public void expansionStateChanged(ExpansionEvent e) {   
				if(e.getState() == true) {
					moveComposite();
				}        
			}
		});
		// While the plugin is synchronizing the section starts disabled.
		if(digiBarPlugin.getDefault().isSynchronizing()){
			groupSection.setEnabled(false);
		}
		groupComposite = toolKit.createComposite(groupSection, SWT.NORMAL);
		groupComposite.setLayout(new GridLayout(1, false));
		groupComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false,1,1));
		groupComposite.setBackground(COLOR_WHITE);

		// The delegate owns the content; this class only supplies the parent composite and its
		// one-column layout.
		this.delegate.fillcomposite(groupComposite);
		groupSection.setClient(groupComposite);
		// A null action list means no toolbar is built and toolBarManager stays null.
		if(delegate.getActionsToolBar()!=null){
			createSectionToolbar(groupSection, toolKit);
		}
	}
	
	/**
	 * Make this group section at the most bottom
	 */
	public void moveComposite(){
		// Acts only when CompositeList is non-empty and its last entry is not this section. That
		// entry is collapsed and this section is placed below it, then the parent is laid out
		// again and the view relists the groups.
		if(digiBarPlugin.getDefault().CompositeList.size()>0 && !digiBarPlugin.getDefault().CompositeList.get(digiBarPlugin.getDefault().CompositeList.size()-1).equals(groupSection)){
			digiBarPlugin.getDefault().CompositeList.get(digiBarPlugin.getDefault().CompositeList.size()-1).setExpanded(false);
			groupSection.moveBelow(digiBarPlugin.getDefault().CompositeList.get(digiBarPlugin.getDefault().CompositeList.size()-1));
			groupSection.getParent().layout(true);
			view.listNewsGroup();
		}		
		// These steps run on every expansion, even when no move was needed.
		digiBarPlugin.getDefault().setActiveSection(id);
		view.refreshScrolled();
		if (!digiBarPlugin.getDefault().isSynchronizing()){
			digiBarPlugin.getDefault().stopBlinking(name);
		}
		// The date is saved only when the delegate has one, the view is not mid-creation and no
		// synchronization is running.
		if(delegate.getDate()!=null){
			if(!view.isCreating())
				if (!digiBarPlugin.getDefault().isSynchronizing())
				{
					digiBarPlugin.setVariable(id, delegate.getDate());
				}
			
		}
	}
	/**
	 * Compact this group section
	 */
	public void Compact(){
		groupSection.setExpanded(false);
	}
	public Section getGroupSection(){
		return groupSection;
	}
	
	/**
	 * Each delegate action is cast to IAction and added in list order; setTextClient puts the
	 * finished toolbar in the section's title bar.
	 */
	private void createSectionToolbar(Section section, FormToolkit toolkit) {
		toolBarManager = new ToolBarManager(SWT.FLAT);
		ToolBar toolbar = toolBarManager.createControl(section);
		for(int i=0;i<delegate.getActionsToolBar().size();i++){
			toolBarManager.add((IAction) delegate.getActionsToolBar().get(i));
		}
		toolBarManager.update(true);
		section.setTextClient(toolbar);
	}
	
	/**
	 * Needs createSectionToolbar to have run first, since toolBarManager is only assigned there.
	 */
	private void setEnabledToolbar(boolean enabled){
		Action [] actions = (Action [])toolBarManager.getItems();
		for(int i=0;i<actions.length;i++){
			actions[i].setEnabled(enabled);
		}
	}
	public String getId(){
		return this.id;
	}	

}
