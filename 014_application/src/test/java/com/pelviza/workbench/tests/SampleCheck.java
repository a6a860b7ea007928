package com.pelviza.workbench.tests;

import static com.pelviza.workbench.tests.CheckRunner.check;

import java.io.File;
import java.util.Arrays;

import com.pelviza.workbench.project.sample.WorkbenchPrjSamplePlugin;
import com.pelviza.workbench.project.sample.core.IWorkbenchSample;
import com.pelviza.workbench.project.sample.core.IWorkbenchSampleCategory;

/**
 * The sample manager lists the examples bundle's category and samples, with the contributed
 * fields, and validates them.
 */
public class SampleCheck implements Runnable {

	public void run() {
		IWorkbenchSampleCategory[] categories = WorkbenchPrjSamplePlugin.getDefault().getSampleProjectManager()
				.getCategories();
		check(Arrays.stream(categories).anyMatch(c -> "Examples".equals(c.getName())), "category"); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkbenchSample hello = null;
		for (IWorkbenchSample sample : WorkbenchPrjSamplePlugin.getDefault().getSampleProjectManager().getSamples()) {
			if (sample.getID().endsWith(".hello")) //$NON-NLS-1$
				hello = sample;
		}
		check(hello != null, "samples listed"); //$NON-NLS-1$
		check("Hello".equals(hello.getLabel()) && "Examples".equals(hello.getCategory()) //$NON-NLS-1$ //$NON-NLS-2$
				&& "hello.c".equals(hello.getSourceFiles()[0]) && hello.isCompatibleWithPlatform("any") //$NON-NLS-1$ //$NON-NLS-2$
				&& "[0-9]+".equals(hello.getAttributePattern("port")), "contributed fields"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		check(new File(hello.getTemplatePath(), "hello.c").isFile(), "template " + hello.getTemplatePath()); //$NON-NLS-1$ //$NON-NLS-2$
		check(hello.isValidSample(), "valid sample refused"); //$NON-NLS-1$
	}
}
