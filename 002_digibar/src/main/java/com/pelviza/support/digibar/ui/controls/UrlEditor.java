package com.pelviza.support.digibar.ui.controls;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.preference.ListEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;

/**
 * This class is used to store a list of repository urls. 
 *
 */
public class UrlEditor extends ListEditor{

    /**
     * Holds the most recent trimmed, non-empty URL accepted from the Add dialog.
     */
    private String lastUrl;
    
    /**
     * Skips init and createControl, which the public constructor runs.
     */
    protected UrlEditor() {
    }
    
    /**
     * Construct a new custom path editor.
     */
    public UrlEditor(String name, String labelText, Composite parent) {
        // init sets the preference name and label before createControl builds the widgets that
        // show them.
        init(name, labelText);
        createControl(parent);
    }

    /**
     * Joins the URLs, each ending with a slash, into one "*" separated string.
     */
    protected String createList(String[] items) {
        StringBuffer path = new StringBuffer("");

        for (int i = 0; i < items.length; i++) {
            if (!items[i].endsWith("/")) {
                // The slash is appended to the caller's array element as well as to the result.
                items[i] += "/";
            }
            path.append(items[i]);
            path.append("*");
        }
        return path.toString();
    }
    
    /**
     * Creates when user presses "Add".
     */
    protected String getNewInputObject() {
        String url = null;
       
        InputDialog inputDialog = new InputDialog(getShell(), "New Repository",
                "Enter the url of the new repository", "", validator); //$NON-NLS-1$ //$NON-NLS-2$
        // open blocks until the dialog closes, and JFace keeps OK disabled while the validator
        // returns a message.
        int answer = inputDialog.open();
        // Cancelling adds no entry.
        if (answer == Window.OK) {
            // The validator checks the trimmed text. Surrounding blanks are also removed here, and
            // an empty result counts as no entry.
            url = inputDialog.getValue().trim();
            if (url.length() == 0) {
                return null;
            } else {
                lastUrl = url;
                return url;
            }
        } else {
            return null;
        }
    }
    
    /**
     * Returns null to accept the text, or a message that the dialog shows. Checks run on the
     * trimmed text in order, and the first failure wins.
     */
    IInputValidator validator = new IInputValidator() {
        public String isValid(String newUrl) {
            newUrl = newUrl.trim();
            // Don't allow empty input 
            if(newUrl.length() < 1)
              return "Url can not be blank.";
            
            if (!newUrl.startsWith("http://") && !newUrl.startsWith("https://")) {
        		return "Url is not valid. Valid url must start with http:// or https://";
            } else if (newUrl.startsWith("http://") && (newUrl.length() <= 7 || newUrl.endsWith("."))) {
            	return "Enter the ip or host name of the repository.";
            } else if (newUrl.startsWith("https://") && ((newUrl.length() <= 8) || newUrl.endsWith("."))) {
            	return "Enter the ip or host name of the repository.";
            }
            
        	//Caracteres no key permitidos
        	if(newUrl.contains("Ã§") || newUrl.contains(")") || newUrl.contains("(") || newUrl.contains("<") || newUrl.contains(">") || newUrl.contains("`") || newUrl.contains("Â¬") || newUrl.contains("~") || newUrl.contains("|") || newUrl.contains("Âº") || newUrl.contains("Âª") || newUrl.contains("%") || newUrl.contains("$") || newUrl.contains("#") || newUrl.contains("&") || newUrl.contains("\"") || newUrl.contains("!") || newUrl.contains("Â¡") || newUrl.contains("Â·") || newUrl.contains("=") || newUrl.contains("Â¿") || newUrl.contains("?") || newUrl.contains(";") || newUrl.contains("*") || newUrl.contains(",") || newUrl.contains("[") || newUrl.contains("]") || newUrl.contains("{") || newUrl.contains("}") || newUrl.contains("^") || newUrl.contains("+")) {
        		// Any single character from the list above rejects the whole entry, including '%',
        		// '?', '&', '=', '#' and '+', so query strings and percent escapes cannot be
        		// entered.
        		return "Text contains invalid characters.";
            }
            return null;
        }     
    };
    
    /**
     * Splits the given string into URLs.
     */
    protected String[] parseString(String stringList) {
        StringTokenizer tokenizer = new StringTokenizer(stringList, "*");
        ArrayList<String> urls = new ArrayList<String>();
        while (tokenizer.hasMoreElements()) {
            String nextUrl = (String)tokenizer.nextElement();
            if (!nextUrl.endsWith("/")) {
                nextUrl += "/";
            }
            urls.add(nextUrl);
        }
        return urls.toArray(new String[urls.size()]);
    }
    
}
