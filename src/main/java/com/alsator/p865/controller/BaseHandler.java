/*
 * Base for controller handlers that work between the shared model and the database. Every
 * constructed handler joins a static registry until dispose, and the static methods ending in All
 * pass one container event across that registry. Creation stops at the first handler that returns
 * a container, selection stops at the first handler that accepts, and a single veto blocks
 * canSelectContainerAll. Subclasses override the protected hooks and the empty listener callbacks
 * they need. Shared helpers cover navigation on the opened-container stack, metadata placeholder
 * substitution, resource conversion, a Settings key–value table, zip extraction and runtime
 * permission requests.
 */
package com.alsator.p865.controller;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.velsania.ContentContainer;
import com.velsania.ContentHandler;
import com.velsania.ContentProperty;
import com.velsania.ContentResource;
import com.alsator.p865.MainActivity;
import com.alsator.p865.commands.ICommand;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.model.Database;
import com.alsator.p865.model.Model;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerFolder;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.ObservableStack;

import jalredor.valueObjects.FTResponseResource;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;

public abstract class BaseHandler implements RelayCommand.IRelayCommandListener, PropertyChangeListener, ObservableCollection.IObservableCollectionListener<Object>, ObservableStack.IObservableStackListener<ContainerBase>, DialogInterface.OnClickListener, MainActivity.MainActivityResultListener
{
    protected Model _model;
    protected Database _database;

    /**
     * Registry of live handlers in construction order. The static All methods iterate it, so a
     * handler that is never disposed keeps receiving container events.
     */
    private static ArrayList<BaseHandler> _handlers = new ArrayList<BaseHandler>();

    public BaseHandler()
    {
        _model = Model.getInstance();
        _database = Database.getInstance();

        _handlers.add(this);
    }

    public void dispose()
    {
        // The handler leaves the registry before its references are cleared, so later fan-out
        // calls skip it.
        _handlers.remove(this);

        _model = null;
        _database = null;
    }

    protected Context getContext()
    {
        return MainActivity.getSharedActivity();
    }

    protected String createGUID()
    {
        return UUID.randomUUID().toString();
    }

    protected <T extends ContainerBase> ArrayList<T> getVisibleContainersOfClass(Class<T> aClass)
    {
        ArrayList<T> result = new ArrayList<T>();
        // Scans each opened container and, for folders only, their direct children; deeper levels
        // are not visited. A container can appear twice if it is both on the stack and a folder
        // child.
        for(ContainerBase container: _model.getOpenedContainers())
        {
            if(aClass.isInstance(container))
            {
                result.add(aClass.cast(container));
            }

            ArrayList<ContentContainer> children = new ArrayList<ContentContainer>();
            if(container.getChildren() != null && (container instanceof ContainerFolder))
            {
                children.addAll(container.getChildren());
            }
            for(ContentContainer child: children)
            {
                if(aClass.isInstance(child))
                {
                    result.add(aClass.cast(child));
                }
            }
        }
        return result;
    }

    protected ArrayList<ContainerBase> getVisibleContainersWithIdentifier(String aIdentifier)
    {
        // Filters in place: after removing index i, i steps back so the element shifted into that
        // slot is checked too. aIdentifier must be non-null.
        ArrayList<ContainerBase> result = this.getVisibleContainersOfClass(ContainerBase.class);
        for(int i = 0; i < result.size(); i++)
        {
            if(!aIdentifier.equals(result.get(i).getIdentifier()))
            {
                result.remove(i);
                i--;
            }
        }
        return result;
    }

    protected ContainerBase createContainerWithClass(Class<?> aClass)
    {
        try
        {
            // Uses the first declared constructor that takes no parameters. A class without one,
            // or any exception while constructing, yields null.
            Constructor[] constructors = aClass.getDeclaredConstructors();
            for(Constructor constructor: constructors)
            {
                if(constructor.getParameterTypes() != null && constructor.getParameterTypes().length > 0)
                {
                    continue;
                }

                return (ContainerBase)constructor.newInstance();
            }
        }
        catch (Exception e)
        {

        }

        return null;
    }

    protected ContainerBase showContainerWithClass(Class<?> aClass)
    {
        // Existing containers are reused before a new one is created. The top container is
        // returned as is when its class matches exactly; otherwise the stack is searched downward
        // from the second entry from the top. With stack A, B, C and a request for B, popTo(B)
        // leaves B on top.
        if(_model.getOpenedContainers().size() > 0)
        {
            if(_model.getOpenedContainers().peek().getClass() == aClass)
            {
                return _model.getOpenedContainers().peek();
            }

            for(int i = _model.getOpenedContainers().size() - 2; i >= 0; i--)
            {
                ContainerBase container = _model.getOpenedContainers().get(i);
                // Exact class comparison, so subclasses of aClass do not match.
                if(container.getClass() == aClass)
                {
                    _model.getOpenedContainers().popTo(container);
                    return container;
                }
            }
        }

        ContainerBase container = this.createContainerWithClass(aClass);
        // A new container is initialized by every registered handler before it is pushed; if none
        // can be constructed, null is returned and the stack is untouched.
        if(container != null)
        {
            this.initializeContainerAll(container);

            _model.getOpenedContainers().push(container);
        }
        return container;
    }

    protected boolean showContainerWithIdentifier(String aIdentifier)
    {
        if(aIdentifier == null)
        {
            return false;
        }

        // An opened container is needed whose select command can take the target.
        if(_model.getOpenedContainers().size() == 0)
        {
            //unable to determine next container
            return false;
        }

        // Searches the whole content tree for the first container with the identifier, then offers
        // it to each opened container's select command until one accepts and runs it. True is
        // returned once a match is found, even if no command accepted it.
        ArrayList<ContainerBase> containers = ContentHandler.getAllContainerFromParent(_model.getContainerContent(), ContainerBase.class);
        for(ContainerBase container : containers)
        {
            if (!aIdentifier.equals(container.getIdentifier()))
            {
                continue;
            }

            for (ContainerBase visibleContainer : _model.getOpenedContainers())
            {
                if (visibleContainer.getCommandSelect() == null)
                {
                    continue;
                }

                if(visibleContainer.getCommandSelect().canExecute(container))
                {
                    visibleContainer.getCommandSelect().execute(container);
                    break;
                }
            }

            return true;
        }

        return false;
    }

    protected String textByReplacingPlaceholdersForContainer(ContainerBase aContainer, String aName)
    {
        ContentProperty property = aContainer.getPropertyWithName(aName);
        return textByReplacingPlaceholdersInText(property != null ? property.getValue() : null);
    }

    protected String textByReplacingPlaceholdersInText(String aText)
    {
        if(aText != null && aText.length() > 0)
        {
            // Matches placeholders such as {metadata_12}, capturing the digits as the metadata id.
            Pattern pattern = Pattern.compile("\\{metadata_([0-9]+)\\}");
            while(true)
            {
                // Rescans from the start after each substitution, and String.replace swaps every
                // copy of the same placeholder at once. Example: "Hi {metadata_7}" becomes "Hi "
                // plus the user's metadata 7, or just "Hi " when that value is null.
                Matcher matcher = pattern.matcher(aText);
                if(!matcher.find())
                {
                    break;
                }

                String fullReplacement = matcher.group();
                String metaDataIdentifier = matcher.group(1);
                Integer metaDataId = 0;
                try
                {
                    // A digit run too long for an int fails to parse and leaves the id at 0, so
                    // the placeholder is replaced with an empty string.
                    metaDataId = Integer.parseInt(metaDataIdentifier);
                }
                catch (Exception e)
                {

                }

                String metaDataValue = null;
                if(metaDataId > 0)
                {
                    //a meta data value can be null... which has to be handled accordingly
                    metaDataValue = _model.getUser().getValueForMetadata(metaDataId);
                }

                aText = aText.replace(fullReplacement, metaDataValue != null ? metaDataValue : "");
            }
        }

        return aText;
    }

    /**
     * Field-by-field copy into an FTResponseResource; a null input gives null.
     */
    protected FTResponseResource resourceContentToJalreDor(ContentResource aResource)
    {
        if(aResource == null)
        {
            return null;
        }

        FTResponseResource result = new FTResponseResource();
        result.setId(aResource.getResourceId());
        result.setHash(aResource.getHash());
        result.setExtension(aResource.getExtension());
        result.setFileName(aResource.getFileName());
        result.setSize(aResource.getSize());
        result.setLength(aResource.getLength());
        result.setPixelWidth(aResource.getPixelWidth());
        result.setPixelHeight(aResource.getPixelHeight());

        return result;
    }

    protected ContentResource resourceJalreDorToContent(FTResponseResource aResource)
    {
        if(aResource == null)
        {
            return null;
        }

        ContentResource result = new ContentResource();
        result.setResourceId(aResource.getId());
        // Only the base name of the hash is kept, with directory and extension dropped. The local
        // path is set only when that hash is non-null: hash x/abc.bin gives hash abc and a path of
        // abc inside Globals.directoryFiles().
        result.setHash(FilenameUtils.getBaseName(aResource.getHash()));
        result.setExtension(aResource.getExtension());
        if(result.getHash() != null)
        {
            result.setValue(FilenameUtils.concat(Globals.directoryFiles().getAbsolutePath(), FilenameUtils.getBaseName(aResource.getHash())));
        }
        result.setFileName(aResource.getFileName());
        result.setSize(aResource.getSize());
        result.setLength(aResource.getLength());
        result.setPixelWidth(aResource.getPixelWidth());
        result.setPixelHeight(aResource.getPixelHeight());

        return result;
    }

    protected void baseHandlerSettingsSave(String aName, String aValue)
    {
        // A null value deletes the setting; otherwise the row is written with a where clause on
        // its name.
        if(aValue == null)
        {
            _database.remove("Settings", "name='" + aName + "'");
        }
        else
        {
            ContentValues values = new ContentValues();
            values.put("name", aName);
            values.put("value", aValue);
            _database.save("Settings", values, "name='" + aName + "'");
        }
    }

    protected String baseHandlerSettingsLoad(String aName)
    {
        // Returns the value from the first matching row, or null when the name is unknown.
        ArrayList<ContentValues> settings = _database.select("Settings", "name='" + aName + "'", new String[]{"value"});
        if(settings.size() == 0)
        {
            return null;
        }
        return settings.get(0).getAsString("value");
    }

    protected boolean baseHandlerzZipUncompress(File aInputZip, boolean aDeleteDestinationFileExtension)
    {
        // Extracts into the directory that holds the zip file.
        return this.baseHandlerzZipUncompress(aInputZip, aInputZip.getParentFile(), aDeleteDestinationFileExtension);
    }

    protected boolean baseHandlerzZipUncompress(File aInputZip, File aDestinationDirectory, boolean aDeleteDestinationFileExtension)
    {
        try
        {
            byte[] buffer = new byte[1024];

            InputStream fis = getContext().getContentResolver().openInputStream(Uri.fromFile(aInputZip));
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry ze;
            while((ze = zis.getNextEntry()) != null)
            {
                String filename = ze.getName();
                // With stripping on, a.txt becomes a, and for a.b.c only .c is removed. A name
                // whose only dot is at index 0, such as .cfg, stays whole.
                if(aDeleteDestinationFileExtension)
                {
                    int e = filename.lastIndexOf(".");
                    if(e > 0)
                    {
                        filename = filename.substring(0, e);
                    }
                }
                File newFile = new File(aDestinationDirectory, filename);
                // Canonical paths are compared with a trailing separator, so an entry that
                // resolves outside the destination, such as ../x, or to the destination itself is
                // skipped.
                if(newFile.getCanonicalPath().startsWith(aDestinationDirectory.getCanonicalPath() + File.separator) == false)
                {
                    //this prohibits the creation of directories which might have been written to an upper directory using this method
                    continue;
                }

                if(ze.isDirectory())
                {
                    newFile.mkdirs();
                }
                else
                {
                    FileOutputStream outputStream = new FileOutputStream(newFile);

                    int len;
                    // Copies the current entry up to 1024 bytes at a time until read returns -1 at
                    // the entry's end.
                    while((len = zis.read(buffer)) != -1)
                    {
                        outputStream.write(buffer, 0, len);
                    }

                    outputStream.close();

                    zis.closeEntry();
                }
            }

            zis.close();

            return true;
        }
        catch (IOException e)
        {
            // Any I/O failure, including a missing input file, ends extraction with false; files
            // already written stay in place.
            e.printStackTrace();
        }

        return false;
    }

    protected void commandDispose(ICommand aCommand)
    {
        // Accepts null, so callers can pass commands that were never created.
        if(aCommand == null)
        {
            return;
        }

        aCommand.dispose();
    }

    /**
     * Empty listener defaults, so subclasses override only the callbacks they use.
     */
    @Override
    public void propertyChange(PropertyChangeEvent aEvent)
    {

    }

    @Override
    public void observableCollectionDidAddObject(ObservableCollection<Object> aObservableCollection, Object aObject)
    {

    }

    @Override
    public void observableCollectionDidAddObjects(ObservableCollection<Object> aObservableCollection, Collection<? extends Object> aObjects)
    {

    }

    @Override
    public void observableCollectionDidRemoveObject(ObservableCollection<Object> aObservableCollection, Object aObject)
    {

    }

    @Override
    public void observableCollectionDidReplaceObjects(ObservableCollection<Object> aObservableCollection, Collection<? extends Object> aObjects1, Collection<? extends Object> aObjects2)
    {

    }

    @Override
    public void observableCollectionDidClear(ObservableCollection<Object> aObservableCollection)
    {

    }

    @Override
    public void stackDidPushObject(ObservableStack<ContainerBase> aObservableStack, ContainerBase aObject)
    {

    }

    @Override
    public void stackDidPopObject(ObservableStack<ContainerBase> aObservableStack, ContainerBase aObject)
    {

    }

    @Override
    public void stackDidPopToObject(ObservableStack<ContainerBase> aObservableStack, ContainerBase aObject, ArrayList<ContainerBase> aRemovedObjects)
    {

    }

    @Override
    public void stackDidClear(ObservableStack<ContainerBase> aObservableStack)
    {

    }

    public static ContainerBase createContainerWithIdentifierAll(String aIdentifier)
    {
        if(aIdentifier == null)
        {
            return null;
        }

        // The first handler in registration order that returns a container wins.
        for(BaseHandler handler: _handlers)
        {
            ContainerBase container = handler.createContainerWithIdentifier(aIdentifier);
            if(container != null)
            {
                return container;
            }
        }
        return null;
    }

    protected ContainerBase createContainerWithIdentifier(String aIdentifier)
    {
        return null;
    }

    public static ContainerBase initializeContainerAll(ContainerBase aContainer)
    {
        if(aContainer == null)
        {
            return null;
        }

        for(BaseHandler handler: _handlers)
        {
            // Every handler sees the container, in registration order.
            handler.initializeContainer(aContainer);
        }
        return aContainer;
    }

    protected void initializeContainer(ContainerBase aContainer)
    {
        // Default initialization only calls this handler's disposeContainer, which does nothing
        // unless overridden.
        this.disposeContainer(aContainer);
    }

    public static void disposeContainerAll(ContainerBase aContainer)
    {
        if(aContainer == null)
        {
            return;
        }

        for(BaseHandler handler: _handlers)
        {
            handler.disposeContainer(aContainer);
        }
    }

    protected void disposeContainer(ContainerBase aContainer)
    {

    }

    public static void loadContainerAll(ContainerBase aContainer)
    {
        if(aContainer == null)
        {
            return;
        }

        for(BaseHandler handler: _handlers)
        {
            handler.loadContainer(aContainer);
        }
    }

    protected void loadContainer(ContainerBase aContainer)
    {
        // Default loading only calls this handler's unloadContainer; ActionHandler calls super
        // first and then attaches its action command.
        this.unloadContainer(aContainer);
    }

    public static void unloadContainerAll(ContainerBase aContainer)
    {
        if(aContainer == null)
        {
            return;
        }

        for(BaseHandler handler: _handlers)
        {
            handler.unloadContainer(aContainer);
        }
    }

    protected void unloadContainer(ContainerBase aContainer)
    {

    }

    public static boolean canSelectContainerAll(ContainerBase aContainer)
    {
        // All handlers must agree: one false vetoes, and an empty registry allows selection.
        for(BaseHandler handler: _handlers)
        {
            if(!handler.canSelectContainer(aContainer))
            {
                return false;
            }
        }
        return true;
    }

    public boolean canSelectContainer(ContainerBase aContainer)
    {
        return true;
    }

    public static boolean selectContainerAll(ContainerBase aContainer)
    {
        // Stops at the first handler that handles the selection; false when none does.
        for(BaseHandler handler: _handlers)
        {
            if(handler.selectContainer(aContainer))
            {
                return true;
            }
        }
        return false;
    }

    public boolean selectContainer(ContainerBase aContainer)
    {
        return false;
    }

    @Override
    public boolean relayCommandCanExecute(RelayCommand aRelayCommand, Object aObject)
    {
        return false;
    }

    @Override
    public void relayCommandExecute(RelayCommand aRelayCommand, Object aObject)
    {

    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    /**
     * Lifecycle hooks with empty defaults; ActionHandler overrides the resume hook.
     */
    public void applicationDidStart()
    {

    }
    public void applicationDidResume()
    {

    }
    public void applicationDidPause()
    {

    }
    public void applicationDidStop()
    {

    }

    public void didReceiveRemoteNotification(HashMap<String, Object> aNotification)
    {

    }

    protected boolean baseHandlerPermissionIsGranted(String aPermission)
    {
        // Below API 23 permissions are granted at install time, so they count as granted here.
        if(Build.VERSION.SDK_INT < 23)
        {
            return true;
        }
        else
        {
            if(ContextCompat.checkSelfPermission(getContext(), aPermission) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
            return true;
        }
    }

    protected void baseHandlerPermissionRequest(String aPermission)
    {
        // Registers this handler as the activity's result listener so the reply can reach it;
        // onRequestPermissionsResult clears the listener again. Request code 0 is used for every
        // request.
        MainActivity.getSharedActivity().setActivityResultListener(this);
        ActivityCompat.requestPermissions(MainActivity.getSharedActivity(), new String[] { aPermission }, 0);
    }

    protected void baseHandlerPermissionRequest(String[] aPermissions)
    {
        MainActivity.getSharedActivity().setActivityResultListener(this);
        ActivityCompat.requestPermissions(MainActivity.getSharedActivity(), aPermissions, 0);
    }

    protected void baseHandlerPermissionResult(String aPermission, boolean aIsPermissionGranted)
    {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Clears the activity listener first, then reports each permission in turn. A missing or
        // short grantResults array counts as denied: two permissions with one result report the
        // second as not granted.
        MainActivity.getSharedActivity().setActivityResultListener(null);

        if(permissions != null)
        {
            for (int i = 0; i < permissions.length; i++)
            {
                String permission = permissions[i];
                this.baseHandlerPermissionResult(permission, grantResults != null && grantResults.length > i && grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
        }
    }
}
