package com.brarovia.tad.tools.qml.javascript.debug.internal.ui.refactoring;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.ltk.core.refactoring.CheckConditionsOperation;
import org.eclipse.ltk.core.refactoring.PerformRefactoringOperation;
import org.eclipse.ltk.core.refactoring.RefactoringCore;
import org.eclipse.ltk.core.refactoring.RefactoringDescriptor;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.resource.MoveResourcesDescriptor;
import org.eclipse.ltk.core.refactoring.resource.RenameResourceDescriptor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Renames and moves scripts through the platform's refactorings, in a running platform that loads
 * this plug-in (its plugin.xml, and its classes with this test's own) and a launch type whose
 * configurations run a "script"; the steps run inside the platform.
 */
class ScriptRenameTest {

    @TempDir
    static Path dir;

    static Bundle plugin;

    @BeforeAll
    static void startPlatform() throws Throwable {
        // Bundles delegate to the application class loader, and JUnit and opentest4j classes come
        // through boot delegation, so an assertion failure thrown inside the platform is a class
        // the runner knows. No application runs, and the framework stays up after startup.
        EclipseStarter.setInitialProperties(Map.of("osgi.configuration.area", dir.resolve("config").toUri().toString(),
            "osgi.instance.area", dir.resolve("workspace").toUri().toString(), "osgi.parentClassloader", "app",
            "org.osgi.framework.bootdelegation", "org.junit.*,org.opentest4j.*", "eclipse.ignoreApp", "true",
            "osgi.noShutdown", "true", "osgi.compatibility.bootdelegation", "false"));
        BundleContext context = EclipseStarter.startup(new String[0], null);
        // Every jar on the class path is installed in place; a jar without a bundle manifest
        // throws and is skipped.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (entry.endsWith(".jar")) {
                try {
                    context.installBundle("reference:file:" + entry);
                } catch (Exception e) {
                    // not a bundle
                }
            }
        }
        // The test classes directory; its sibling "classes" holds the main classes.
        Path tests = Path.of(ScriptRenameTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // createDirectories returns META-INF, so its parent is the bundle root.
        Path bundle = Files.createDirectories(dir.resolve("plugin/META-INF")).getParent();
        // The bundle's class path holds both the main classes and this test class, so the platform
        // gets its own copy of this class. Each header ends in a newline, the last one too.
        Files.writeString(bundle.resolve("META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
            + "Bundle-SymbolicName: com.brarovia.tad.tools.qml.javascript.debug;singleton:=true\nBundle-Version: 1.0.0\n"
            + "Bundle-ClassPath: external:" + tests.resolveSibling("classes") + "/,external:" + tests + "/\n"
            + "Require-Bundle: org.eclipse.core.runtime,org.eclipse.core.resources,org.eclipse.debug.core,org.eclipse.ltk.core.refactoring\n");
        // plugin.xml is read from the working directory and gains the "test.script" launch type;
        // the steps save configurations and never launch one.
        Files.writeString(bundle.resolve("plugin.xml"), Files.readString(Path.of("plugin.xml")).replace("</plugin>",
            "<extension point=\"org.eclipse.debug.core.launchConfigurationTypes\"><launchConfigurationType"
            + " id=\"test.script\" name=\"Script\" modes=\"run\" delegate=\"java.lang.Object\"/></extension></plugin>"));
        plugin = context.installBundle("reference:" + bundle.toUri());
        // Started by name, in this order; the inner loop finds each bundle whatever id it was
        // given.
        for (String name : new String[] {"org.apache.felix.scr", "org.eclipse.equinox.common", "org.eclipse.core.runtime"}) {
            for (Bundle b : context.getBundles()) {
                if (name.equals(b.getSymbolicName())) {
                    b.start();
                }
            }
        }
        // One project serves every test, so each test works on its own folder and configuration
        // names.
        inPlatform("createProject");
    }

    @AfterAll
    static void stopPlatform() throws Exception {
        EclipseStarter.shutdown();
    }

    /** Runs the named step of this class as the plug-in loads it. */
    private static void inPlatform(String step) throws Throwable {
        try {
            // Loading through the bundle gives the platform's copy of this class, whose calls
            // reach the started bundles; a step is a static method with no parameters.
            Method method = plugin.loadClass(ScriptRenameTest.class.getName()).getDeclaredMethod(step);
            // The steps are package-private and the copy lives in another class loader, so
            // reflection needs access turned on.
            method.setAccessible(true);
            method.invoke(null);
        } catch (InvocationTargetException e) {
            // Rethrows what the step threw, so an assertion failure reports as the test's own.
            throw e.getCause();
        }
    }

    static void createProject() throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("p");
        project.create(null);
        project.open(null);
        project.getFolder("qml").create(true, true, null);
        project.getFile("qml/main.qml").create("Item {}".getBytes(), IResource.FORCE, null);
        project.getFolder("ui").create(true, true, null);
        project.getFile("ui/view.qml").create("Item {}".getBytes(), IResource.FORCE, null);
        // Stays empty as the target of the folder move.
        project.getFolder("dest").create(true, true, null);
        project.getFolder("assets").create(true, true, null);
        project.getFile("assets/start.qml").create("Item {}".getBytes(), IResource.FORCE, null);
    }

    private static ILaunchConfiguration configuration(String name, String script) throws Exception {
        // A null container keeps the configuration in the workspace metadata, out of the project
        // the refactorings change.
        ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
            .getLaunchConfigurationType("test.script").newInstance(null, name);
        wc.setAttribute("script", script);
        // The include path begins with the script and ends with "/p/lib", which no refactoring
        // here touches.
        wc.setAttribute(QmlJsChange.INCLUDE_PATH, List.of(script, "/p/lib"));
        return wc.doSave();
    }

    /**
     * Null when no configuration has that name.
     */
    private static ILaunchConfiguration find(String name) throws Exception {
        for (ILaunchConfiguration config : DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations()) {
            if (config.getName().equals(name)) {
                return config;
            }
        }
        return null;
    }

    private static void perform(RefactoringDescriptor descriptor) throws Exception {
        // ALL_CONDITIONS checks initial and final conditions before the change runs; the undo in
        // renameFolder relies on the performed change being recorded.
        new PerformRefactoringOperation(descriptor.createRefactoring(new RefactoringStatus()),
            CheckConditionsOperation.ALL_CONDITIONS).run(new NullProgressMonitor());
    }

    @Test
    void renamingAScriptUpdatesTheConfigurationsThatRunIt() throws Throwable {
        inPlatform("renameScript");
    }

    static void renameScript() throws Exception {
        configuration("main", "/p/qml/main.qml");
        // No other.qml exists; this configuration must stay as it is.
        configuration("other", "/p/qml/other.qml");
        RenameResourceDescriptor rename = (RenameResourceDescriptor) RefactoringCore
            .getRefactoringContribution(RenameResourceDescriptor.ID).createDescriptor();
        rename.setResourcePath(ResourcesPlugin.getWorkspace().getRoot().getFile(IPath.fromOSString("/p/qml/main.qml")).getFullPath());
        rename.setNewName("app.qml");
        perform(rename);

        // the configuration named after the script takes the new name and maps to the new file
        ILaunchConfiguration renamed = find("app");
        assertEquals("/p/qml/app.qml", renamed.getAttribute("script", ""));
        assertArrayEquals(new IResource[] {ResourcesPlugin.getWorkspace().getRoot().findMember("/p/qml/app.qml")},
            renamed.getMappedResources());
        // Renamed, not copied: no configuration keeps the old name.
        assertNull(find("main"));
        assertEquals("/p/qml/other.qml", find("other").getAttribute("script", ""));
    }

    @Test
    void movingAFolderUpdatesTheScriptsUnderIt() throws Throwable {
        inPlatform("moveFolder");
    }

    static void moveFolder() throws Exception {
        configuration("view-run", "/p/ui/view.qml");
        IFolder folder = ResourcesPlugin.getWorkspace().getRoot().getFolder(IPath.fromOSString("/p/ui"));
        MoveResourcesDescriptor move = (MoveResourcesDescriptor) RefactoringCore
            .getRefactoringContribution(MoveResourcesDescriptor.ID).createDescriptor();
        move.setResourcePathsToMove(new IPath[] {folder.getFullPath()});
        move.setDestinationPath(IPath.fromOSString("/p/dest"));
        // The folder moves into dest, so paths under /p/ui gain the /dest prefix.
        perform(move);

        ILaunchConfiguration config = find("view-run");
        assertEquals("/p/dest/ui/view.qml", config.getAttribute("script", ""));
        // The first include entry follows the move, and "/p/lib" stays.
        assertEquals(List.of("/p/dest/ui/view.qml", "/p/lib"), config.getAttribute(QmlJsChange.INCLUDE_PATH, List.of()));
    }

    @Test
    void renamingAFolderKeepsTheNameAndMovesTheIncludeEntries() throws Throwable {
        inPlatform("renameFolder");
    }

    static void renameFolder() throws Exception {
        // Made by hand because the include path names the folder, not the script.
        ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
            .getLaunchConfigurationType("test.script").newInstance(null, "start");
        wc.setAttribute("script", "/p/assets/start.qml");
        wc.setAttribute(QmlJsChange.INCLUDE_PATH, List.of("/p/assets"));
        wc.doSave();
        RenameResourceDescriptor rename = (RenameResourceDescriptor) RefactoringCore
            .getRefactoringContribution(RenameResourceDescriptor.ID).createDescriptor();
        rename.setResourcePath(IPath.fromOSString("/p/assets"));
        rename.setNewName("scripts");
        perform(rename);

        ILaunchConfiguration config = find("start");
        assertEquals("/p/scripts/start.qml", config.getAttribute("script", ""));
        // An include entry equal to the renamed folder is rewritten to the new folder.
        assertEquals(List.of("/p/scripts"), config.getAttribute(QmlJsChange.INCLUDE_PATH, List.of()));

        // undoing it brings back the script and its mapping, though the configuration's change runs before the folder's
        RefactoringCore.getUndoManager().performUndo(null, new NullProgressMonitor());
        // Looked up again after the undo, as after the rename.
        config = find("start");
        assertEquals("/p/assets/start.qml", config.getAttribute("script", ""));
        assertArrayEquals(new IResource[] {ResourcesPlugin.getWorkspace().getRoot().findMember("/p/assets/start.qml")},
            config.getMappedResources());
    }
}
