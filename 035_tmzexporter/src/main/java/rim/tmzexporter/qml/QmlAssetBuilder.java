/*
 * Turns a parsed document into QML output plus image and slice-margin assets, either as files in a
 * destination folder or through an OutputDescriptor with the QML returned as a string. Both
 * transformAssets variants copy each .png from the asset folder, rewrite text elements' style and
 * color in place, and emit an .amd descriptor through createAmdFile for each bordered image-set
 * member and each border element. They then feed a root map to a FreeMarker template. The template
 * gets a fresh IndentDirective under "indent", whose writer re-indents nested body output by four
 * spaces per level. In the folder variant, resolveInFolder keeps the .amd and .qml paths inside
 * their target folder.
 */
package rim.tmzexporter.qml;

import freemarker.core.Environment;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import rim.tmzexporter.AssetBuilder;
import rim.tmzexporter.OutputDescriptor;
import rim.tmzexporter.model.ModelBorderElement;
import rim.tmzexporter.model.ModelImageSetElement;
import rim.tmzexporter.model.ModelTextElement;
import rim.tmzexporter.parser.Parser;

public class QmlAssetBuilder implements AssetBuilder {

  /**
   * TEMPLATE is used by the folder variant, TEMPLATE_INL by the descriptor variant.
   */
  private static String TEMPLATE = "QmlDocument.ftl";
  private static String TEMPLATE_INL = "QmlDocument_inlined.ftl";
  /**
   * First line of every .amd written by createAmdFile.
   */
  private static String HEADER = "#RimCascadesAssetMetaData version=1.0";
  /**
   * Matches a member ending in a colon and four bracketed, pipe-separated unsigned integers, e.g.
   * "btn:[3|4|5|6]"; the leading ".*" lets the name itself hold colons, which is why parsing later
   * uses lastIndexOf(":").
   */
  private static String BORDER_REGEX = ".*:\\[\\d+\\|\\d+\\|\\d+\\|\\d+\\]$";
  private static String LINESEPARATOR = System.getProperty("line.separator");

  /**
   * State lives in fields across nested invocations: level is the nesting depth, levelUp marks the
   * first write after entering a level, eol records whether the last write ended with a newline,
   * and base is the outermost writer. Because of this state a new instance is put in each
   * template's root map.
   */
  public static class IndentDirective implements TemplateDirectiveModel {
    int level = 0;
    boolean levelUp = false;
    boolean eol = false;
    Writer base = null;

    @SuppressWarnings("rawtypes")
    public void execute(final Environment env, final Map params,
        final TemplateModel[] loopVars, final TemplateDirectiveBody body)
        throws TemplateException, IOException {
      if (!params.isEmpty()) {
        throw new TemplateModelException(
            "This directive doesn't allow parameters.");
      }
      if (loopVars.length != 0) {
        throw new TemplateModelException(
            "This directive doesn't allow loop variables.");
      }

      if (body != null) {
        // base is captured only at the outermost call, so nested filter writers all write to the
        // original writer instead of wrapping each other and stacking indentation.
        if (level == 0 && base == null) {
          base = env.getOut();
        }
        level++;
        levelUp = true;
        body.render(new IndentFilterWriter(env.getOut()));
        level--;
        return;
      } else {
        throw new RuntimeException("missing body");
      }
    }

    private class IndentFilterWriter extends Writer {

      IndentFilterWriter(Writer out) {
        super(out);
      }

      @Override
      public void write(char[] cbuf, int off, int len) throws IOException {
        // Full indentation is four spaces per level, e.g. level 2 gives 8 spaces.
        char[] fill = new char[4 * level];
        Arrays.fill(fill, ' ');

        // The first write after entering a level, when not at a line start, gets only 4 spaces,
        // one step past the enclosing text already on that line.
        if (levelUp && !eol) {
          base.write(fill, 0, 4);
        }
        levelUp = false;

        // The previous chunk ended with a newline, so this chunk starts a fresh line and gets the
        // full indentation.
        if (eol) {
          base.write(fill, 0, fill.length);
        }

        String s = new String(cbuf, off, len);
        String filling = new String(fill);
        // A trailing newline is held back so replaceAll indents only interior line breaks; the
        // next line's indentation is deferred to the next write via eol. Example at level 1:
        // "a\nb\n" becomes "a\n    b\n", and the following write is prefixed with 4 spaces.
        eol = s.length() > 0 && s.charAt(s.length() - 1) == '\n';

        if (eol) {
          s = s.substring(0, s.length() - 1);
        }
        
        s = s.replaceAll("\n", "\n" + filling);
        
        if (eol) {
          s = s + "\n";
        }
        
        char[] out = s.toCharArray();
        base.write(out, 0, out.length);
      }

      @Override
      public void flush() throws IOException {
        base.flush();
      }

      /**
       * Doing nothing here means closing the filter never closes base.
       */
      @Override
      public void close() throws IOException {
      }
    }
  }

  /**
   * Resolves name inside folder and rejects it if its canonical path escapes, e.g. folder "/out"
   * with name "../x.amd" resolves to "/x.amd" and throws IOException.
   */
  private static File resolveInFolder(File folder, String name) throws IOException {
    File target = new File(folder, name);
    String folderPath = folder.getCanonicalPath();
    // The trailing separator stops a sibling such as "/out2" from passing as a prefix of "/out".
    if (!folderPath.endsWith(File.separator)) {
      folderPath += File.separator;
    }
    if (!target.getCanonicalPath().startsWith(folderPath)) {
      throw new IOException("Output file lies outside the destination folder: " + name);
    }
    return target;
  }

  /**
   * Writes a three-line descriptor: header, the four margins in order, then the quoted source
   * name. It closes os in the finally block, so callers must not write to it afterwards;
   * ByteArrayOutputStream still returns its bytes after close.
   */
  private void createAmdFile(OutputStream os, String name, int margin1,
      int margin2, int margin3, int margin4) throws IOException {
    try {
      // getBytes uses the platform default charset.
      os.write((HEADER + LINESEPARATOR).getBytes());
      os.write(("sliceMargins: " + margin1 + " " + margin2 + " " + margin3
          + " " + margin4 + LINESEPARATOR).getBytes());
      os.write(("source: \"" + name + "\"" + LINESEPARATOR).getBytes());
    } finally {
      if (os != null)
        os.close();
    }
  }

  /**
   * Writes PNG copies, .amd files and the .qml document straight into destinationFolder.
   */
  @Override
  public void transformAssets(Parser.Result result, File assetFolder, File destinationFolder,
      boolean optimize, Configuration cfg) throws IOException {

    if (destinationFolder.exists() && destinationFolder.isFile()) {
      throw new IllegalArgumentException("Destination must be directory, is file!");
    }

    if (!destinationFolder.exists() && !destinationFolder.mkdirs()) {
      throw new IOException("Can not create destination folder!");
    }

    File imagesFolder = destinationFolder;
    if (!imagesFolder.exists() && !imagesFolder.mkdirs()) {
      throw new IOException("Can not create destination folder!");
    }
    // listFiles returns null if assetFolder is not a readable directory, and the loop below then
    // throws NullPointerException.
    File[] images = assetFolder.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name.toLowerCase().endsWith(".png");
      }
    });

    for (File file : images) {
      BufferedOutputStream bos = null;
      BufferedInputStream bis = null;
      try {
        // A same-named file already in the folder is overwritten.
        File copiedImage = new File(imagesFolder, file.getName());
        bos = new BufferedOutputStream(new FileOutputStream(copiedImage));
        bis = new BufferedInputStream(new FileInputStream(file));
        byte[] data = new byte[1024];
        int read;
        while ((read = bis.read(data)) != -1) {
          bos.write(data, 0, read);
        }
      } finally {
        if (bos != null) {
          bos.close();
        }
        if (bis != null) {
          bis.close();
        }
      }
    }

    File qmlFolder = destinationFolder;
    if (!qmlFolder.exists() && !qmlFolder.mkdir()) {
      throw new IOException("Can not create destination folder!");
    }

    // Any failure from here on, including template lookup, number parsing and .amd writing, is
    // rethrown as IOException with the cause attached.
    try {

      Template temp = cfg.getTemplate(TEMPLATE);
      Map root = new HashMap();
      // docName is the document name minus its last four characters, e.g. "main.xml" gives "main";
      // a name shorter than four characters throws and surfaces as the wrapped IOException.
      root.put("docName", result.getDocumentName().substring(0,
          result.getDocumentName().length() - 4));
      root.put("documentWidth", result.getDocumentWidth());
      root.put("documentHeight", result.getDocumentHeight());
      root.put("resourceLocation", "");
      root.put("standalone", Boolean.TRUE);
      root.put("indent", new QmlAssetBuilder.IndentDirective());
      List list = new ArrayList();
      Deque<?> stack = result.getStack();
      // Text elements are mutated in place, so running a transform twice on the same Result wraps
      // the color in quotes again.
      for (Object object : stack) {
        if (object instanceof ModelTextElement) {
          object = transfromFontName((ModelTextElement) object);
          object = transformColor((ModelTextElement) object);
        }

        if (object instanceof ModelImageSetElement) {
          ModelImageSetElement set = (ModelImageSetElement) object;

          StringTokenizer members = new StringTokenizer(
              set.getResourcePath(), ",");
          StringBuffer buffer = new StringBuffer();

          while (members.hasMoreTokens()) {
            String member = members.nextToken();
            // Members of the form "name:[a|b|c|d]" get an .amd slice descriptor
            if (member.matches(BORDER_REGEX)) {
              // For "btn:[3|4|5|6]" this takes the text after ":[" and before "]", giving
              // "3|4|5|6", and file becomes "btn".
              String border = member.substring(
                  member.lastIndexOf(":") + 2,
                  member.length() - 1);
              final StringTokenizer sizes = new StringTokenizer(border, "|");
              final String file = member.substring(0, member.lastIndexOf(":"));
              // Writes btn.amd inside imagesFolder, and the member is rewritten to point at it; a
              // margin too large for int throws NumberFormatException.
              FileOutputStream os = new FileOutputStream(resolveInFolder(imagesFolder, file + ".amd"));
              createAmdFile(os, file, Integer.valueOf(sizes.nextToken()), Integer.valueOf(sizes.nextToken()),
                  Integer.valueOf(sizes.nextToken()), Integer.valueOf(sizes.nextToken()));
              member = file + ".amd";
            }
            buffer.append(member);
            buffer.append(',');
          }
          // An empty resource path yields no tokens, so the path is left unchanged.
          if (buffer.length() > 0) {
            buffer.deleteCharAt(buffer.length() - 1);
            set.setResourcePath(buffer.toString());
          }
        }

        if (object instanceof ModelBorderElement) {
          final ModelBorderElement border = (ModelBorderElement) object;

          // The .amd is named after the resource path with its extension plus ".amd", and its
          // source line points at that resource path.
          final String amdFile = border.getResourcePathWithExt() + ".amd";
          final FileOutputStream os = new FileOutputStream(resolveInFolder(imagesFolder,
              amdFile));

          createAmdFile(
              os,
              border.getResourcePathWithExt(),
              border.getA(),
              border.getB(),
              border.getC(),
              border.getD());
        }

        list.add(object);
      }

      // Only the last entry of the stack is passed to the template as "elements".
      root.put("elements", stack.getLast());
      // The .qml file uses the full document name plus ".qml" and is written as UTF-8.
      OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(resolveInFolder(qmlFolder, result
          .getDocumentName() + ".qml")), "UTF8");
      temp.process(root, fw);
      fw.close();

    } catch (Exception ex) {
      throw new IOException("Failed to process the template and data", ex);
    }

  }

  /**
   * Hands every asset to outputDescriptor and returns the rendered QML; here docName is the
   * unshortened name and resourceLocation is relativePath.
   */
  @Override
  public String transformAssets(Parser.Result result, File assetFolder, String relativePath,
      OutputDescriptor outputDescriptor, boolean optimize, Configuration cfg) throws IOException {

    File[] images = assetFolder.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name.toLowerCase().endsWith(".png");
      }
    });

    for (File file : images) {
      BufferedInputStream bis = null;
      try {
        bis = new BufferedInputStream(new FileInputStream(file));
        // Each PNG is streamed to the descriptor under its bare file name.
        outputDescriptor.createFile(file.getName(), bis);
      } finally {
        if (bis != null) {
          bis.close();
        }
      }
    }

    StringWriter sw = new StringWriter();
    try {
      Template temp = cfg.getTemplate(TEMPLATE_INL);
      Map root = new HashMap();
      root.put("docName", result.getDocumentName());
      root.put("documentWidth", result.getDocumentWidth());
      root.put("documentHeight", result.getDocumentHeight());
      root.put("resourceLocation", relativePath);
      root.put("standalone", Boolean.FALSE);
      root.put("indent", new QmlAssetBuilder.IndentDirective());
      List list = new ArrayList();
      Deque<?> stack = result.getStack();
      for (Object object : stack) {
        if (object instanceof ModelTextElement) {
          object = transfromFontName((ModelTextElement) object);
          object = transformColor((ModelTextElement) object);
        }

        if (object instanceof ModelImageSetElement) {
          ModelImageSetElement set = (ModelImageSetElement) object;

          StringTokenizer members = new StringTokenizer(
              set.getResourcePath(), ",");
          StringBuffer buffer = new StringBuffer();
          while (members.hasMoreTokens()) {
            String member = members.nextToken();
            // Members of the form "name:[a|b|c|d]" get an .amd slice descriptor
            if (member.matches(BORDER_REGEX)) {
              String border = member.substring(
                  member.lastIndexOf(":") + 2,
                  member.length() - 1);
              final StringTokenizer sizes = new StringTokenizer(border, "|");
              final String file = member.substring(0, member.lastIndexOf(":"));
              ByteArrayInputStream bis = null;
              try {
                final ByteArrayOutputStream os = new ByteArrayOutputStream();
                // The descriptor is built in memory, then handed to the descriptor as file +
                // ".amd", matching the rewritten member.
                createAmdFile(os, file, Integer.valueOf(sizes.nextToken()),
                    Integer.valueOf(sizes.nextToken()),
                    Integer.valueOf(sizes.nextToken()),
                    Integer.valueOf(sizes.nextToken()));
                bis = new ByteArrayInputStream(os.toByteArray());
                outputDescriptor.createFile(file + ".amd", bis);
              } finally {
                if (bis != null) {
                  bis.close();
                }
              }
              member = file + ".amd";
            }
            buffer.append(member);
            buffer.append(',');
          }
          if (buffer.length() > 0) {
            buffer.deleteCharAt(buffer.length() - 1);
            set.setResourcePath(buffer.toString());
          }
        }

        if (object instanceof ModelBorderElement) {
          final ModelBorderElement border = (ModelBorderElement) object;

          final String amdFile = border.getResourcePathWithExt() + ".amd";
          ByteArrayInputStream bis = null;
          try {
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            createAmdFile(os, border.getResourcePathWithExt(), border.getA(),
                border.getB(), border.getC(), border.getD());
            bis = new ByteArrayInputStream(os.toByteArray());
            outputDescriptor.createFile(amdFile, bis);
          } finally {
            if (bis != null) {
              bis.close();
            }
          }
        }
        list.add(object);
      }

      root.put("elements", stack.getLast());
      temp.process(root, sw);
    } catch (Exception ex) {
      throw new IOException("Failed to process the template and data", ex);
    }

    // Only reached when rendering succeeded; failures leave the method as IOException.
    return sw.toString();
  }

  /**
   * "Regular" maps to FontStyle.Normal and "Italic" to FontStyle.Italic, case-insensitively; any
   * other value, including null, becomes FontStyle.Default.
   */
  private Object transfromFontName(ModelTextElement modelTextElement) {
    String style = "FontStyle.";
    String origStyle = modelTextElement.getStyle();
    if ("Regular".equalsIgnoreCase(origStyle)) {
      style += "Normal";
    } else if ("Italic".equalsIgnoreCase(origStyle)) {
      style += "Italic";
    } else {
      style += "Default";
    }
    modelTextElement.setStyle(style);
    return modelTextElement;
  }

  private Object transformColor(ModelTextElement modelTextElement) {
    String color = modelTextElement.getColor();
    // Wraps the color as a quoted hex literal, e.g. "ff0000" becomes "\"#ff0000\""; a null color
    // becomes "\"#null\"".
    modelTextElement.setColor("\"#" + color + "\"");
    return modelTextElement;
  }

}
