/*
 * Reads the project's bar-descriptor.xml once, in the constructor, through EMF, and keeps the
 * AppDescriptor root found in it. getLocales then returns that descriptor's package locales in
 * sorted order. Any exception while reading is logged at INFO level and leaves the accessor
 * without a descriptor, so getLocales returns an empty list instead of failing.
 */
package com.brarovia.tad.tools.qml.core;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;

public class BarDescriptorAccessor
{

    /**
     * Stays null when the file is absent, cannot be read or holds no AppDescriptor; getLocales
     * tests for this.
     */
    private AppDescriptor appDescriptor = null;


    public BarDescriptorAccessor(IProject proj) throws CoreException
    {
        try
        {
            // Depth zero refreshes only the project resource itself, not its members.
            proj.refreshLocal(IResource.DEPTH_ZERO, null);

            IFile bar;
            bar = proj.getFile("bar-descriptor.xml");

            if (!bar.exists())
            {
                // A missing descriptor is not treated as an error: the accessor is left empty.
                return;
            }
            URI barFileURI = URI.createFileURI(bar.getLocation().toOSString());

            ResourceSet resSet = new ResourceSetImpl();

            Resource resource = resSet.getResource(barFileURI, true);

            org.eclipse.emf.common.util.EList<EObject> contents = resource.getContents();

            // If more than one top-level object is an AppDescriptor, the last one is kept.
            for (EObject springElem : contents)
            {
                if (springElem instanceof AppDescriptor)
                {
                    appDescriptor = (AppDescriptor)springElem;
                }
            }
        } catch (Exception e)
        {
            IStatus st = new Status(IStatus.INFO, "com.brarovia.tad.tools.qml.core", "Exception while reading bar-descriptor.xml", e);
            QMLCorePlugin.getDefault().getLog().log(st);
        }
    }

    public List<String> getLocales()
    {
        if (appDescriptor != null)
        {
            List<String> list = new LinkedList<String>();

            org.eclipse.emf.common.util.EList<String> packageLocales = appDescriptor.getPackageLocale();
            for (String locale : packageLocales)
            {
                list.add(locale);
            }
            // Natural String order, so a list holding "fr_FR" then "de_DE" comes back as "de_DE",
            // "fr_FR".
            Collections.sort(list);

            return list;

        }
        // This list is immutable, unlike the LinkedList returned above.
        return Collections.emptyList();
    }
}
