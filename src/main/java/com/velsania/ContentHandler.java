/*
 * Reads a project directory into a tree of ContentContainer objects, using SAX callbacks on this
 * handler. Each loader sets one of two mode flags and then runs a namespace-aware parser with this
 * object as its content handler, so startDocument, startElement, endElement and endDocument branch
 * on the flags. In template mode, Type and Property elements are collected into lists and written
 * into a ContentTemplate when the document ends. In container mode, a stack follows the open
 * Container elements, and each Property is matched by name against the template loaded earlier.
 * Because all parse state lives in fields, one instance must not parse two files at the same time.
 */
package com.velsania;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Acts as its own IContentHandlerDataSource, so createContainerForType below is the fallback
 * factory whenever an outside data source returns null.
 */
public class ContentHandler extends DefaultHandler implements IContentHandlerDataSource {

    /**
     * Asked first for the container object of each Container element; it is this handler unless
     * one was passed to the constructor.
     */
    private IContentHandlerDataSource _dataSource;
    /**
     * Holds the Container elements that are still open, with the innermost on top, so that
     * endElement can go back to the enclosing container.
     */
    private Stack<ContentContainer> _parents;
    private ContentContainer _rootContainer;
    private ContentContainer _currentContainer;
    private ContentProject _project;
    private ContentTemplate _template;
    /**
     * Template-mode lists that exist only between startDocument and endDocument; Property elements
     * outside any Type go into the template list, and those inside a Type go into the current
     * type's list.
     */
    private ArrayList<ContentProperty> _templateProperties;
    private ArrayList<ContentType> _templateTypes;
    private ArrayList<ContentProperty> _currentTypeProperties;
    private ArrayList<ContentType> _currentTypeSubTypes;
    /**
     * Not null while a top-level Type element is open; a Type nested inside it counts as a subtype
     * reference and is held in _currentSubType instead.
     */
    private ContentType _currentType;
    private ContentType _currentSubType;
    /**
     * Mode flags, set by the two loaders before parsing; at most one of them is true, and every
     * SAX callback picks its branch from them.
     */
    private boolean _isLoadingContainer;
    private boolean _isLoadingTemplate;


    public ContentHandler() {
        _dataSource = this;
    }

    public ContentHandler(IContentHandlerDataSource dataSource) {
        _dataSource = dataSource;
    }

    /**
     * Loads in a fixed order: project.xml first, then system.xml, then data.xml, so only data.xml
     * is matched against the template loaded here; project.xml sees whatever template the handler
     * already held, which is null on first use. A missing file gives null for that part, and for
     * data.xml that also means a null return.
     */
    public ContentContainer loadProjectFromDirectory(File directory) {
        // load project
        File projectFile = new File(directory, "project.xml");
        _project = loadProjectFromFile(projectFile);

        // load template
        File templateFile = new File(directory, "system.xml");
        _template = loadTemplateFromFile(templateFile);

        // load container
        File dataFile = new File(directory, "data.xml");
        return loadContainerFromFile(dataFile);
    }

    /**
     * Swaps in this handler as data source for the duration of the parse, so a root Container with
     * Type "Project" becomes a ContentProject; the cast requires the root of project.xml to have
     * that type. The previous data source is restored afterwards.
     */
    public ContentProject loadProjectFromFile(File projectFile) {
        if (!projectFile.exists()) return null;

        // load using this class
        IContentHandlerDataSource oldDataSource = _dataSource;
        _dataSource = this;
        ContentProject project = (ContentProject)loadContainerFromFile(projectFile);

        // reset data source
        _dataSource = oldDataSource;

        return project;
    }

    public ContentTemplate loadTemplateFromFile(File templateFile) {
        if (!templateFile.exists()) return null;

        // The flags must be set before parse, because startDocument reads them to pick which lists
        // to reset.
        _isLoadingTemplate = true;
        _isLoadingContainer = false;

        // Created before parsing, so a parse error logged below still returns a template, holding
        // whatever endDocument managed to set, rather than null; it also becomes the template that
        // later container loads match against.
        _template = new ContentTemplate();

        try
        {
            // Parser erzeugen
            XMLReader xmlReader = newXMLReader();
            disableExternalEntities(xmlReader);
            xmlReader.setContentHandler(this);

            //den Parser starten und auf der Datei arbeiten lassen
            xmlReader.parse(new InputSource(new FileInputStream(templateFile)));
        }
        catch (ParserConfigurationException e) {
            Log.e("SAX XML", "sax parse error", e);
        }
        catch (SAXException e) {
            Log.e("SAX XML", "sax error", e);
        }
        catch (IOException e) {
            Log.e("SAX XML", "sax parse io error", e);
        }

        return _template;
    }


    /**
     * Returns the first Container element of the file as the root, with nested Container elements
     * attached as children. Parse errors are logged, and whatever was built before the error is
     * returned. A missing file, or a file with no Container element, yields null.
     */
    public ContentContainer loadContainerFromFile(File containerFile) {
        if (!containerFile.exists()) return null;

        _isLoadingTemplate = false;
        _isLoadingContainer = true;
        // Cleared so that a file without any Container element returns null and not the root from
        // an earlier load.
        _rootContainer = null;

        try
        {
            // Parser erzeugen
            XMLReader xmlReader = newXMLReader();
            disableExternalEntities(xmlReader);
            xmlReader.setContentHandler(this);

            //den Parser starten und auf der Datei arbeiten lassen
            xmlReader.parse(new InputSource(new FileInputStream(containerFile)));
        }
        catch (ParserConfigurationException e) {
            Log.e("SAX XML", "sax parse error", e);
        }
        catch (SAXException e) {
            Log.e("SAX XML", "sax error", e);
        }
        catch (IOException e) {
            Log.e("SAX XML", "sax parse io error", e);
        }

        return _rootContainer;
    }


    // elements and attributes are matched by local name, so the parser must be namespace-aware
    private static XMLReader newXMLReader() throws ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newSAXParser().getXMLReader();
    }

    // turns off external entity resolution where the parser supports it
    private static void disableExternalEntities(XMLReader xmlReader) {
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities"
        };
        for (String feature : features)
        {
            try
            {
                // Each feature is tried on its own, so if the first one is not supported the
                // second is still turned off.
                xmlReader.setFeature(feature, false);
            }
            catch (SAXException e) {
                // feature not supported by this parser
            }
        }
    }


    /**
     * Builds a template property from a Property element: Type "DropZone" gives a ContentResource
     * and any other type gives a plain ContentProperty. Known attributes go to setters, five fixed
     * names go into a metadata map, and unknown attributes are ignored.
     */
    private ContentProperty getPropertyFromAttributes(Attributes attrs) {
        ContentProperty property;
        Map<String,String> metadata = new HashMap<>();

        String type = attrs.getValue("Type");
        // The subclass has to be chosen before the attribute loop creates anything, because the
        // loop only calls setters on an object that already exists.
        if (type != null && type.equals("DropZone"))
            property = new ContentResource();
        else
            property = new ContentProperty();

        for (int i = 0; i < attrs.getLength(); i++)
        {
            String attributeName = attrs.getLocalName(i);
            String attributeValue = attrs.getValue(i);

            if (attributeName.equals("Name"))
            {
                property.setName(attributeValue);
            }
            else if (attributeName.equals("Title"))
            {
                property.setTitle(attributeValue);
            }
            else if (attributeName.equals("Description"))
            {
                property.setDescription(attributeValue);
            }
            else if (attributeName.equals("Type"))
            {
                // A Type value that getPropertyTypeFromString does not know sets the type to null,
                // not to Unknown.
                property.setType(getPropertyTypeFromString(attributeValue));
            }
            else if (attributeName.equals("DefaultValue"))
            {
                property.setDefaultValue(attributeValue);
            }
            else if (attributeName.equals("MinLength")
                    || attributeName.equals("MaxLength")
                    || attributeName.equals("Regex")
                    || attributeName.equals("Filter")
                    || attributeName.equals("Text"))
            {
                // ***** metadata *****
                metadata.put(attributeName, attributeValue);
            }
            else if (attributeName.equals("Target"))
            {
                property.setTarget(attributeValue);
            }
        }

        // check for special types
        if (property.getType() == ContentProperty.ContentPropertyTypes.SingleSelection)
        {
        }

        // Metadata is attached only when at least one of the listed attributes was present, so a
        // property without any of them keeps null metadata rather than an empty map.
        if (metadata.size() > 0) property.setMetadata(metadata);

        return property;
    }

    /**
     * Maps exact, case-sensitive names to enum constants, for example "Integer" to Integer; any
     * other string, such as "integer", returns null. It is only called with a value that the
     * parser actually found.
     */
    private ContentProperty.ContentPropertyTypes getPropertyTypeFromString(String type) {
        if (type.equals("String"))
        {
            return ContentProperty.ContentPropertyTypes.String;
        }
        else if (type.equals("DropZone"))
        {
            return ContentProperty.ContentPropertyTypes.DropZone;
        }
        else if (type.equals("Boolean"))
        {
            return ContentProperty.ContentPropertyTypes.Boolean;
        }
        else if (type.equals("Integer"))
        {
            return ContentProperty.ContentPropertyTypes.Integer;
        }
        else if (type.equals("Color"))
        {
            return ContentProperty.ContentPropertyTypes.Color;
        }
        else if (type.equals("Text"))
        {
            return ContentProperty.ContentPropertyTypes.Text;
        }
        else if (type.equals("Target"))
        {
            return ContentProperty.ContentPropertyTypes.Target;
        }
        else if (type.equals("Information"))
        {
            return ContentProperty.ContentPropertyTypes.Information;
        }
        else if (type.equals("SingleSelection"))
        {
            return ContentProperty.ContentPropertyTypes.SingleSelection;
        }
        else if (type.equals("Password"))
        {
            return ContentProperty.ContentPropertyTypes.Password;
        }
        return null;
    }



    /**
     * Collects the parent and all its descendants that are instances of ofClass, depth-first with
     * each node before its children. For example, a Project root with one plain child gives [root,
     * child] for ContentContainer.class and [root] for ContentProject.class.
     */
    public static <T extends ContentContainer> ArrayList<T> getAllContainerFromParent(ContentContainer parent, Class<T> ofClass) {
        ArrayList<T> containers = new ArrayList<>();

        addAllContainerFromParentToList(parent, containers, ofClass);

        return containers;
    }

    private static <T> void addAllContainerFromParentToList(ContentContainer parent, ArrayList<T> containers, Class<T> ofClass) {
        // A null parent ends that branch of the recursion, so a null argument gives an empty list.
        if (parent == null || containers == null) return;

        if (ofClass.isInstance(parent))
        {
            T childContainer = ofClass.cast(parent);
            containers.add(childContainer);
        }

        if (parent.getChildren() != null && parent.getChildren().size() > 0) {
            for (ContentContainer child : parent.getChildren()) {
                addAllContainerFromParentToList(child, containers, ofClass);
            }
        }
    }


    /*********
     * GETTER & SETTER
     *********/

    public ContentProject getProject()
    {
        return _project;
    }

    public ContentTemplate getTemplate()
    {
        return _template;
    }


    /****************************
     * STARTDOC
     * Starts the document
     */
    @Override
    public void startDocument()
    {
        // A new stack for each container parse, so no leftover parents from an earlier file can
        // become the parent of this file's root.
        if (_isLoadingContainer)
        {
            _parents = new Stack<>();
            _currentContainer = null;
        }
        else if (_isLoadingTemplate)
        {
            _templateProperties = new ArrayList<>();
            _templateTypes = new ArrayList<>();
        }
    }


    /****************************
     * STARTELEMENT
     * Open new XML element
     */
    @Override
    public void startElement(String namespaceURI,
                             String lName, // local name (name without prefix)
                             String qName, // real name, with prefixes
                             Attributes attrs) throws SAXException
    {
        // Each Container element becomes an object from the data source, gets a content type from
        // the template matched by name, takes its attributes, is linked into the tree, and is
        // pushed as the new current container.
        if (lName.equals("Container"))
        {
            String type = attrs.getValue("Type");

            ContentContainer container = _dataSource.createContainerForType(type);
            if (container == null)
            {
                container = createContainerForType(type);    // create the correct object
            }

            // The first template type whose name equals the Type attribute wins; if none matches,
            // or if there is no template, a new ContentType named after the attribute is created
            // below.
            if (_template != null)
            {
                // search for the right type
                for (ContentType cType : _template.getTypes())
                {
                    // if type found
                    if (cType.getName().equals(type))
                    {
                        container.setContentType(cType);
                        break;
                    }
                }
            }

            if (container.getContentType() == null)
            {
                // create own type
                ContentType ct = new ContentType();
                ct.setName(type);
                container.setContentType(ct);
            }


            for (int iA = 0; iA < attrs.getLength(); iA++)
            {
                String attributeName = attrs.getLocalName(iA);
                String attributeValue = attrs.getValue(iA);

                if (attributeName.equals("Type")) {
                    continue;
                }
                else if (attributeName.equals("Id"))
                {
                    container.setIdentifier(attributeValue);
                }
                else if (attributeName.equals("IdDB"))
                {
                    // A non-numeric IdDB or Version throws NumberFormatException; this is not a
                    // SAXException, so the catch blocks in the loaders do not catch it and it
                    // reaches their callers.
                    container.setContainerId(Integer.parseInt(attributeValue));
                }
                else if (attributeName.equals("Version"))
                {
                    container.setVersion(Double.parseDouble(attributeValue));
                }
                else if (attributeName.equals("IsHidden"))
                {
                    // Only the exact value "1" hides a container; "true" or "0" both leave it
                    // visible.
                    container.setIsHidden(attributeValue != null && attributeValue.equals("1"));
                }
                else if (attributeName.equals("Title"))
                {
                    container.setTitle(attributeValue);
                }
            }

            // The first Container element becomes the root even if it is hidden. A hidden
            // container below the root is not added to its parent, but it is still pushed, so its
            // own nested containers attach to it and stay outside the visible tree.
            if (_currentContainer == null)
            {
                // the first container is the root container
                _rootContainer = container;
            }
            else if (!container.getIsHidden())
            {
                _currentContainer.getChildren().add(container);
                container.setParent(_currentContainer);
            }

            _parents.push(container);
            _currentContainer = container;
        }
        else if (lName.equals("Property"))
        {
            // In template mode, the property definition goes to the open Type if there is one, and
            // otherwise to the template itself.
            if (_isLoadingTemplate)
            {
                if (_currentType != null)
                {
                    // in type defined
                    _currentTypeProperties.add(getPropertyFromAttributes(attrs));
                }
                else
                {
                    // in template defined
                    _templateProperties.add(getPropertyFromAttributes(attrs));
                }
            }
            else if (_isLoadingContainer)
            {
                String name = attrs.getValue("Name");
                String value = attrs.getValue("Value");

                // Without a template, every Property is stored as a plain name/value pair; with a
                // template, a Property is stored only for each template property of the same name,
                // so unknown names are dropped and duplicate template names add the value more
                // than once.
                if (_template == null)
                {
                    ContentProperty prop = new ContentProperty();
                    prop.setName(name);
                    prop.setValue(value);

                    _currentContainer.getProperties().add(prop);
                }
                else
                {
                    if (_template.getProperties() != null)
                    for (ContentProperty templateProp : _template.getProperties())
                    {
                        if (!templateProp.getName().equals(name)) continue;

                        ContentProperty prop;

                        // ResourceProperty
                        if (templateProp instanceof ContentResource)
                        {
                            prop = new ContentResource();
                        }
                        else
                        {
                            prop = new ContentProperty();
                        }

                        // Copies the template's id, so data properties can be tied back to their
                        // definitions; the subclass follows the template's subclass in the same
                        // way.
                        prop.setPropertyId(templateProp.getPropertyId());
                        prop.setName(name); // keep the name from data.xml
                        prop.setValue(value);

                        // special cases
                        if (prop instanceof ContentResource)
                        {
                            // resource data
                            ContentResource crp = (ContentResource)prop;

                            // value = filename when resource
                            crp.setValue(value.toLowerCase(Locale.GERMANY));

                            // The value must contain a '.': lastIndexOf would return -1 otherwise
                            // and substring(0, -1) would throw. For example, "AB12.PNG" is
                            // lowercased to "ab12.png", which gives hash "ab12" and extension
                            // "png".
                            crp.setHash(crp.getValue().substring(0, crp.getValue().lastIndexOf('.')));
                            crp.setExtension(crp.getValue().substring(crp.getValue().lastIndexOf('.')+1));

                            // read format
                            crp.setMediaType(attrs.getValue("MediaType"));

                            // numbers
                            String size = attrs.getValue("Size");
                            // Absent numeric attributes leave the resource fields at their default
                            // of 0.
                            if (size != null)
                                crp.setSize(Integer.parseInt(size));

                            String length = attrs.getValue("Length");
                            if (length != null)
                                crp.setLength(Integer.parseInt(length));

                            String width = attrs.getValue("Width");
                            if (width != null)
                                crp.setPixelWidth(Integer.parseInt(width));

                            String height = attrs.getValue("Height");
                            if (height != null)
                                crp.setPixelHeight(Integer.parseInt(height));
                        }

                        _currentContainer.getProperties().add(prop);
                    }
                }
            }
        }
        else if (lName.equals("Type"))
        {
            // Type definition
            if (_currentType == null)
            {
                // A Type at top level starts a new definition with fresh lists; it is added to
                // _templateTypes at once, so it keeps its order even though its subtypes and
                // properties are only set when the element closes.
                _currentTypeSubTypes = new ArrayList<>();
                _currentTypeProperties = new ArrayList<>();

                _currentType = new ContentType();
                _templateTypes.add(_currentType);
                _currentType.setName(attrs.getValue("Name"));
                _currentType.setTitle(attrs.getValue("Title"));
                _currentType.setIcon(attrs.getValue("Icon"));
                _currentType.setDescription(attrs.getValue("Description"));
            }
            else
            {
                // A nested Type records only its Name; endDocument later replaces it with the
                // top-level type of the same name.
                _currentSubType = new ContentType();
                _currentTypeSubTypes.add(_currentSubType);
                _currentSubType.setName(attrs.getValue("Name"));
            }
        }

    }

    @Override
    public void endElement(String namespaceURI, String lName, String qName)
    {
        if (lName.equals("Container"))
        {
            // Pop and then peek makes the enclosing container current again, so that the next
            // sibling Container element attaches to the same parent; after the root closes the
            // stack is empty and the current container is null.
            _parents.pop();
            _currentContainer = !_parents.empty() ? _parents.peek() : null;
        }
        else if (lName.equals("Type"))
        {
            // A null _currentSubType means the closing tag belongs to the top-level type;
            // otherwise it closes a subtype reference, and only that reference is cleared.
            if (_currentSubType == null)
            {
                // Arrays are set only when non-empty, so a type with no subtypes keeps null
                // subtypes, and endDocument skips it.
                if (_currentTypeSubTypes.size() > 0)
                    _currentType.setSubTypes(_currentTypeSubTypes.toArray(new ContentType[0]));

                if (_currentTypeProperties.size() > 0)
                    _currentType.setProperties(_currentTypeProperties.toArray(new ContentProperty[0]));

                _currentTypeSubTypes = null;
                _currentTypeProperties = null;
                _currentType = null;
            }
            else
            {
                _currentSubType = null;
            }

        }
    }

    @Override
    public void endDocument()
    {
        if (_isLoadingContainer)
        {
            _currentContainer = null;
            _parents = null;
        }
        else if (_isLoadingTemplate)
        {
            // replace the subtype placeholders with the full type definitions

            for (ContentType type : _templateTypes)
            {
                // Resolves each subtype placeholder by name to the full top-level definition. For
                // example, a placeholder "Image" inside "Page" becomes the top-level "Image"
                // object, and a name with no top-level match is dropped from the array.
                if (type.getSubTypes() != null)
                {
                    ArrayList<ContentType> fTypes = new ArrayList<>();
                    for (ContentType cType : type.getSubTypes())
                    {
                        for (ContentType cType2 : _templateTypes)
                        {
                            if (cType.getName().equals(cType2.getName()))
                            {
                                fTypes.add(cType2);
                                break;
                            }
                        }
                    }

                    type.setSubTypes(fTypes.toArray(new ContentType[0]));
                }
            }

            // Left unset when there are no entries, so a template without top-level properties
            // returns null from getProperties, which the data parse checks for.
            if (_templateProperties.size() > 0)
                _template.setProperties(_templateProperties.toArray(new ContentProperty[0]));

            if (_templateTypes.size() > 0)
                _template.setTypes(_templateTypes.toArray(new ContentType[0]));

            _templateProperties = null;
            _templateTypes = null;
        }
    }


    @Override
    public ContentContainer createContainerForType(String type) {
        // The comparison is written with the constant first, so a Container element without a Type
        // attribute gets a plain ContentContainer instead of failing.
        if ("Project".equals(type))
            return new ContentProject();
        else
            return new ContentContainer();
    }
}
