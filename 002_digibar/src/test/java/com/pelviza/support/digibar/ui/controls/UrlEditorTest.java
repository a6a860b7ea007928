package com.pelviza.support.digibar.ui.controls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The Repositories page's URL list: which URLs the add dialog refuses, and how the list is stored
 * (each URL ending with a slash, "*" separated).
 */
class UrlEditorTest {

	private final UrlEditor editor = new UrlEditor();

	@Test
	void refusesInvalidUrls() {
		assertEquals("Url can not be blank.", editor.validator.isValid("")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Url is not valid. Valid url must start with http:// or https://", //$NON-NLS-1$
				editor.validator.isValid("ftp://127.0.0.1/")); //$NON-NLS-1$
		assertEquals("Enter the ip or host name of the repository.", editor.validator.isValid("https://")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Enter the ip or host name of the repository.", editor.validator.isValid("http://repo.")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Text contains invalid characters.", editor.validator.isValid("http://127.0.0.1/a?b")); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(editor.validator.isValid("http://127.0.0.1:8080/repo")); //$NON-NLS-1$
	}

	@Test
	void storesUrlsEndingWithSlash() {
		String stored = editor.createList(new String[] { "http://127.0.0.1/a", "https://127.0.0.1/b/" }); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("http://127.0.0.1/a/*https://127.0.0.1/b/*", stored); //$NON-NLS-1$
		assertArrayEquals(new String[] { "http://127.0.0.1/a/", "https://127.0.0.1/b/" }, editor.parseString(stored)); //$NON-NLS-1$ //$NON-NLS-2$
		assertArrayEquals(new String[0], editor.parseString("")); //$NON-NLS-1$
	}
}
