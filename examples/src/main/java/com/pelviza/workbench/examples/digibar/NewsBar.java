package com.pelviza.workbench.examples.digibar;

import com.pelviza.support.digibar.utils.IdigiBar;
import com.pelviza.support.digibar.utils.NCStoreVariables;
import com.pelviza.support.digibar.utils.NCViewUtils;
import com.pelviza.support.digibar.utils.NewsItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Composite;

/**
 * The notification bar's delegate of a contributing plug-in: its news come from a news file read
 * from the URL in the system property {@value #NEWS_URL}, one item a line:
 * <code>date (yyyy-MM-dd HH:mm)|title|url|description</code>. There is something new when an item is
 * newer than the date stored when the section was last opened.
 */
public class NewsBar implements IdigiBar {

	/** The ID of the contribution (plugin.xml). */
	public static final String ID = "com.pelviza.workbench.examples.digibar.news"; //$NON-NLS-1$

	/** System property holding the URL of the news file. */
	public static final String NEWS_URL = "pelviza.news.url"; //$NON-NLS-1$

	private ArrayList<NewsItem> items;

	public void executeNew() {
		NCViewUtils.openSection(ID);
	}

	public void run(IAction action) {
		NCViewUtils.openSection(ID);
	}

	public boolean checkSomethingNew() {
		items = readNews();
		String seen = NCStoreVariables.getDateVariable(ID);
		return getDate() != null && (seen == null || getDate().compareTo(seen) > 0);
	}

	public ArrayList<NewsItem> getNewElements() {
		if (items == null)
			items = readNews();
		return items;
	}

	public Composite fillcomposite(Composite parent) {
		return parent;
	}

	/** @return the date of the newest item, null without items */
	public String getDate() {
		String newest = null;
		for (NewsItem item : getNewElements())
			if (newest == null || item.getDate().compareTo(newest) > 0)
				newest = item.getDate();
		return newest;
	}

	public ArrayList<Action> getActionsToolBar() {
		return null;
	}

	private static ArrayList<NewsItem> readNews() {
		ArrayList<NewsItem> news = new ArrayList<NewsItem>();
		String url = System.getProperty(NEWS_URL);
		if (url == null)
			return news;
		String seen = NCStoreVariables.getDateVariable(ID);
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					String[] fields = line.split("\\|", 4); //$NON-NLS-1$
					if (fields.length == 4)
						news.add(new NewsItem(fields[1], fields[3], fields[2], fields[0], seen == null || fields[0].compareTo(seen) > 0));
				}
			}
		} catch (IOException e) {
			// no news while the file can't be read
		}
		return news;
	}
}
