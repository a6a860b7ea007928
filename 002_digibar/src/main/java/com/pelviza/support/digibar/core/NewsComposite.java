package com.pelviza.support.digibar.core;

import com.pelviza.support.digibar.utils.NCViewUtils;
import com.pelviza.support.digibar.utils.NewsItem;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;

/**
 * Builds a white block for one news item: a linked title, the description and the last-post date.
 */
public class NewsComposite {

	// Attributes
	private Link newsLink;
	/**
	 * The fonts are shared by all instances, created once when the class loads, and not disposed
	 * here.
	 */
	private static final Font HEAD_FONT = new Font(NCViewUtils
			.getStandardDisplay(), new FontData(NCViewUtils
			.getStandardDisplay().getSystemFont().getFontData()[0].getName(), 10, SWT.BOLD));
	private static final Font BOLD_FONT = new Font(NCViewUtils
			.getStandardDisplay(), new FontData(NCViewUtils
			.getStandardDisplay().getSystemFont().getFontData()[0].getName(), 9, SWT.BOLD));
	/**
	 * System colors belong to the display and must not be disposed.
	 */
	private static final Color COLOR_WHITE = NCViewUtils
			.getStandardDisplay().getSystemColor(SWT.COLOR_WHITE);

	public NewsComposite(NewsItem newsItem, Composite parent) {
		Composite newsComposite = new Composite(parent, SWT.NONE);
		newsComposite.setLayoutData(new GridData(SWT.TOP, SWT.TOP, true,
				true, 1, 1));
		newsComposite.setLayout(new GridLayout(2, false));
		newsComposite.setBackground(NewsComposite.COLOR_WHITE);

		// Create a container for the title (two columns)
		Composite tittleComposite = new Composite(newsComposite, SWT.NONE);
		tittleComposite.setBackground(NewsComposite.COLOR_WHITE);
		tittleComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				false, false, 2, 1));
		tittleComposite.setLayout(new GridLayout(1, false));

		// Create the layoutData
		GridData dataTittle = new GridData(SWT.LEFT, SWT.TOP, false, false, 2,
				1);
		// With SWT.WRAP, the width hint makes long titles wrap instead of widening the view.
		dataTittle.widthHint = 450;

		// Create a link with the tittle in the bold head font
		// And the text run the link when the user clicks it
		this.newsLink = new Link(tittleComposite, SWT.WRAP);
		// The whole title sits inside one <a>, so all of it is the clickable text.
		this.newsLink.setText("<a>"+newsItem.getTittle()+"</a>");
		this.newsLink.setFont(NewsComposite.HEAD_FONT);
		this.newsLink.setLayoutData(dataTittle);
		this.newsLink.setBackground(NewsComposite.COLOR_WHITE);
		// The item is kept on the widget, so the listener reads its URL at click time.
		this.newsLink.setData(newsItem);
		//Add listener to open the news url in the browser on select the link
		this.newsLink.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event arg0) {
				NCViewUtils.openBrowser(((NewsItem) newsLink.getData()).getUrl(),false);
			}
		});

		// Create a container for the body (two column)
		Composite bodyComposite = new Composite(newsComposite, SWT.NONE);
		bodyComposite.setBackground(NewsComposite.COLOR_WHITE);
		bodyComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				false, false, 1, 1));
		// bodyComposite fills one of the two columns; the empty label created next fills the
		// other.
		bodyComposite.setLayout(new GridLayout(2, false));

		// Make a space in the component
		new Label(newsComposite, SWT.NONE);

		// Create a description in bold
		Label descriptionBoldLabel = new Label(bodyComposite, SWT.NONE);
		descriptionBoldLabel.setText("Description:");
		// Spanning both columns puts the description text on its own row below.
		descriptionBoldLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
		descriptionBoldLabel.setFont(NewsComposite.BOLD_FONT);
		descriptionBoldLabel.setBackground(NewsComposite.COLOR_WHITE);

		// Create the layoutData of the description
		GridData dataDesciption = new GridData(SWT.LEFT, SWT.TOP, false, false,
				2, 1);
		dataDesciption.widthHint = 350;
		
		
		// Create the text of the description
		Label descriptionLabel= new Label(bodyComposite,
				SWT.WRAP);
		descriptionLabel.setText(newsItem.getDescription());
		descriptionLabel.setLayoutData(dataDesciption);
		descriptionLabel.setBackground(NewsComposite.COLOR_WHITE);

		// The "Last Post: " caption and the date share one row.
		Label dateBoldLabel = new Label(bodyComposite, SWT.NONE);
		dateBoldLabel.setText("Last Post: ");
		dateBoldLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false,
				false, 1, 1));
		dateBoldLabel.setFont(NewsComposite.BOLD_FONT);
		dateBoldLabel.setBackground(NewsComposite.COLOR_WHITE);
		
		Label dateLabel = new Label(bodyComposite,
				SWT.NONE);
		dateLabel.setText(newsItem.getDate());
		dateLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
				false, 1, 1));
		dateLabel.setBackground(NewsComposite.COLOR_WHITE);
	}
}
