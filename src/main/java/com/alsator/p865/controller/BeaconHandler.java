/*
 * Turns the beacon containers of the loaded content into monitored Bluetooth LE regions and reacts
 * when the device is inside one. updateBeacons runs after permission results, sign-in state
 * changes, project refreshes, app resume and the beacon service connecting. It stops the regions
 * cached by the last run, starts one region per beacon container, and caches the region list and
 * its mappings in private shared preferences. Region callbacks post handleInsideRegion to the main
 * thread; it records the beacon's parent as handled, reveals hidden folders and shows a dialog,
 * and accepting that dialog opens the parent through showLastBeacon. Sign-out clears the cache.
 */
package com.alsator.p865.controller;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import com.velsania.ContentContainer;
import com.velsania.ContentHandler;
import com.alsator.p865.BeaconsBaseUtil;
import com.alsator.p865.MainActivity;
import com.alsator.p865.R;
import com.alsator.p865.commands.ICommand;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerBeacon;
import com.alsator.p865.valueObjects.ContainerFolder;
import com.alsator.p865.valueObjects.ContainerLogin;
import com.alsator.p865.valueObjects.ContainerWizardBluetooth;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.RequestAction;
import com.alsator.p865.valueObjects.RequestPush;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

//**************************************************************************************//
public class BeaconHandler extends BaseHandlerLocation
    {
    /**
     * Name of the private preferences file that holds the cached lists under the keys below; this
     * class joins each list with ';'.
     */
    public final static String SharedPreferencesKey = "BeaconHandlerSharedPreferencesKey";
    public final static String UserDefaultsKeyBeacons = "beacons";
    public final static String UserDefaultsKeyRegionIdentifiers = "regionIdentifiers";
    public final static String UserDefaultsKeyNotificationTexts = "notificationTexts";
    public final static String UserDefaultsKeyRegionAlreadyHandled = "regionHandled";
    public final static String UserDefaultsKeyBeaconContainerParentIds = "beaconContainerParentIds";
    public final static String UserDefaultsKeyBeaconIdentifierKey = "beaconIdentifier";
    /**
     * Holds identifiers of beacon parent containers, not of beacons, so a parent is handled once
     * even when several of its beacons match.
     */
    public final static String UserDefaultsKeyBeaconsAlreadyHandled = "beaconsHandled";
    /**
     * Parent container identifier of the last handled region; showLastBeacon reads it and removes
     * it.
     */
    public final static String UserDefaultsKeyBeaconLastInside = "beaconLastInside";

    /**
     * Tag for the beacon dialog; _alertViewCurrent holds it while that dialog is open and 0
     * otherwise, so onClick only opens content for this dialog.
     */
    private final int AlertViewTagBeaconDetected = 1;

    // alertview response working variables
    private int _alertViewCurrent = 0;

    /**
     * Listening to user and project lets propertyChange clear the cache at sign-out and refresh
     * regions on state or timestamp changes; dispose removes both listeners.
     */
    public BeaconHandler()
        {
        _model.getUser().addPropertyChangeListener(this);
        _model.getProject().addPropertyChangeListener(this);
        }

    @Override
    public void dispose()
        {
        _model.getUser().removePropertyChangeListener(this);
        _model.getProject().removePropertyChangeListener(this);

        // Stops updates and unbinds before the base dispose; the base calls locationServicesStop
        // again, finds both fields null and does nothing.
        locationServicesStop();

        super.dispose();
        }

    @Override
    protected void locationServicesStart()
        {
        super.locationServicesStart();

        // The base leaves the field null when permission is missing or Bluetooth LE is
        // unavailable, so no bind happens then.
        if (_managerBeacon != null)
            {
            _managerBeacon.bind(this); // onBeaconServiceConnect() follows once bound
            }
        }

    /**
     * Rebuilds the monitored regions from the current content. It returns early when the
     * fine-location permission is missing, when sign-in is not completed, or when there is still
     * no beacon manager after a start attempt. The cached id list first decides which old regions
     * to stop, then collects the new ones, and the whole set is written back in one commit.
     */
    private void updateBeacons()
        {
        if (baseHandlerPermissionIsGranted(Manifest.permission.ACCESS_FINE_LOCATION) == false) return;
        if (_model.getUser().getState() != ContainerLogin.StateCompleted) return;
        // A start attempt here can fail again, hence the second null check.
        if (_managerBeacon == null) locationServicesStart();
        if (_managerBeacon == null) return;

        SharedPreferences shp = getContext().getSharedPreferences(SharedPreferencesKey, Activity.MODE_PRIVATE);

        // the beacon information is cached in the app,
        // including the mappings that will be used when a beacon entrance was detected

        // get cached values
        String beaconsCached = shp.getString(UserDefaultsKeyBeacons, null);
        ArrayList<String> beaconsToBeClearedByUs = null;
        // Splitting on ';' turns the cached string back into a list; a missing key gives an empty
        // list, so nothing is stopped on the first run.
        if (beaconsCached != null) beaconsToBeClearedByUs = new ArrayList<>(Arrays.asList(TextUtils.split(beaconsCached, ";")));
        else beaconsToBeClearedByUs = new ArrayList<>();

        // new mappings
        ArrayList<String> regionIdentifiersArray = new ArrayList<>();
        // The notification texts and parent ids grow in step with the region identifiers, one
        // entry per beacon that reaches monitoring, so the three cached lists share indexes.
        ArrayList<String> notificationTextsArray = new ArrayList<>();
        ArrayList<String> containerParentArray = new ArrayList<>();

        if (beaconsToBeClearedByUs.size() != 0)
            {
            Collection<Region> regions = _managerBeacon.getMonitoredRegions();

            for (Region region : regions)
                {
                // Only regions whose unique id was cached by an earlier run are stopped; other
                // monitored regions are left alone.
                if (!beaconsToBeClearedByUs.contains(region.getUniqueId())) continue;

                try
                    {
                    _managerBeacon.stopMonitoringBeaconsInRegion(region);
                    }
                catch (RemoteException e)
                    {
                    e.printStackTrace();
                    }

                // The id leaves the list even when stopping threw. Ids still in the list
                // afterwards are cached ones not found among the monitored regions, and they are
                // saved again together with the new ones.
                beaconsToBeClearedByUs.remove(region.getUniqueId());
                }
            }

        ArrayList<ContainerBeacon> beacons = ContentHandler.getAllContainerFromParent(_model.getContainerContent(), ContainerBeacon.class);

        for (ContainerBeacon b : beacons)
            {
            String uniqueIdentifier = b.getIdentifier();

            // A beacon container without a beacon identifier cannot form a region and stays out of
            // all cached lists.
            if (b.getBeaconIdentifier() == null) continue;

            if (_managerBeacon.checkAvailability() == false) continue;

            // Until the service connection is up this check can skip the beacon;
            // onBeaconServiceConnect calls updateBeacons again once bound.
            if (!_managerBeacon.isAnyConsumerBound()) continue;

            // The contains check keeps each unique id only once in the saved list.
            if (beaconsToBeClearedByUs.contains(uniqueIdentifier) == false) beaconsToBeClearedByUs.add(uniqueIdentifier);

            Region region;
            String cache;

            // Minor is used only together with a positive major. For example, major 5 and minor 0
            // give a region and cache entry of the identifier plus ",5", while major 0 and minor 7
            // match on the identifier alone.
            if ((b.getMajor() > 0) && (b.getMinor() > 0))
                {
                // The region's unique id is the container identifier, which the monitor callbacks
                // pass back to handleInsideRegion.
                region = new Region(uniqueIdentifier, Identifier.parse(b.getBeaconIdentifier()), Identifier.parse(b.getMajorString()), Identifier.parse(b.getMinorString()));
                cache = b.getBeaconIdentifier() + "," + b.getMajorString() + "," + b.getMinorString();
                }
            else if (b.getMajor() > 0)
                {
                region = new Region(uniqueIdentifier, Identifier.parse(b.getBeaconIdentifier()), Identifier.parse(b.getMajorString()), null);
                cache = b.getBeaconIdentifier() + "," + b.getMajorString();
                }
            else
                {
                region = new Region(uniqueIdentifier, Identifier.parse(b.getBeaconIdentifier()), null, null);
                cache = b.getBeaconIdentifier();
                }

            regionIdentifiersArray.add(cache);
            notificationTextsArray.add(b.getNotification());
            // The parent identifier is the key handleInsideRegion uses to mark content as handled.
            containerParentArray.add(b.getParent().getIdentifier());

            try
                {
                // A RemoteException is only logged; the beacon's mappings are already in the
                // cached lists.
                _managerBeacon.startMonitoringBeaconsInRegion(region);
                }
            catch (RemoteException e)
                {
                e.printStackTrace();
                }
            }

        final SharedPreferences.Editor editor = shp.edit();

        final String beaconsDelimited = TextUtils.join(";", beaconsToBeClearedByUs);
        editor.putString(UserDefaultsKeyBeacons, beaconsDelimited);

        final String regionDelimited = TextUtils.join(";", regionIdentifiersArray);
        editor.putString(UserDefaultsKeyRegionIdentifiers, regionDelimited);

        final String textDelimited = TextUtils.join(";", notificationTextsArray);
        editor.putString(UserDefaultsKeyNotificationTexts, textDelimited);

        final String parentDelimited = TextUtils.join(";", containerParentArray);
        editor.putString(UserDefaultsKeyBeaconContainerParentIds, parentDelimited);

        // commit writes all four entries synchronously in one step.
        editor.commit();
        }

    /**
     * Handles presence in the region with the given unique id, which is a beacon container
     * identifier. Each matching beacon whose parent is not yet in the handled list fires the
     * user's action command, is recorded in preferences, may reveal hidden folders and opens the
     * beacon dialog. The monitor callbacks call it on the main thread.
     */
    private void handleInsideRegion(final String identifier)
        {
        // iterate over all beacons and search for the ones that belong to that region
        SharedPreferences shp = getContext().getSharedPreferences(SharedPreferencesKey, Activity.MODE_PRIVATE);
        // Read once and extended inside the loop, so a second beacon with the same parent is also
        // skipped within this call.
        ArrayList<String> beaconsAlreadyHandled = getBeaconsAlreadyHandledFromPrefs();

        for (ContainerBeacon b : ContentHandler.getAllContainerFromParent(_model.getContainerContent(), ContainerBeacon.class))
            {
            if (b.getIdentifier().equals(identifier) == false) continue;

            ContentContainer cc = b.getParent();

            // skip parents that were already handled
            if (beaconsAlreadyHandled.contains(cc.getIdentifier())) continue;

            final ICommand command = _model.getUser().getCommandAction();

            // Runs before the handled state is saved, so it fires once per parent, on the first
            // matching region.
            command.execute(new RequestAction(1011, b.getIdentifier(), null));

            beaconsAlreadyHandled.add(cc.getIdentifier());

            String iden =  b.getBeaconIdentifier();

            String majr = null;
            // Major and minor are passed as text only when positive and as null otherwise,
            // matching how updateBeacons builds regions.
            if (b.getMajor() > 0) majr = "" + b.getMajor();

            String minr = null;
            if (b.getMinor() > 0) minr = "" + b.getMinor();

            // remember the region as handled
            BeaconsBaseUtil.saveRegionAsHandled(getContext(), iden, majr, minr);

            final SharedPreferences.Editor editor = shp.edit();
            // Written together with the handled list in one commit; showLastBeacon later opens
            // this parent.
            editor.putString(UserDefaultsKeyBeaconLastInside, cc.getIdentifier());
            final String delimited = TextUtils.join(";", beaconsAlreadyHandled);
            editor.putString(UserDefaultsKeyBeaconsAlreadyHandled, delimited);
            editor.commit();

            // Folders carrying the grandparent's identifier are reloaded so loadFolder can unhide
            // the parent that was just recorded as handled.
            if (b.isHidingParentUntilRegionIsEntered())
                {
                ArrayList<ContainerBase> folders = getVisibleContainersWithIdentifier(b.getParent().getParent().getIdentifier());

                for (ContainerBase g : folders)
                    {
                    if (g instanceof ContainerFolder)
                        loadFolder((ContainerFolder) g);
                    }
                }

            // show alert dialog

            _alertViewCurrent = AlertViewTagBeaconDetected;
            // _alertViewCurrent is set just before show so onClick knows this dialog answered;
            // this handler listens to both buttons.
            new AlertDialog.Builder(getContext()).setMessage(getContext().getResources().getString(R.string.BeaconDiscovered)).setPositiveButton(getContext().getResources().getString(R.string.BeaconShowContent), this).setNegativeButton(getContext().getResources().getString(R.string.Cancel), this).show();
            }
        }

    /**
     * Opens the parent container saved as last inside. The key is removed before the search, so
     * each saved entry opens content at most once, even if no container matches. Nothing changes
     * if the container is already on top; if it is deeper in the opened stack, the stack pops back
     * to it; otherwise it is pushed.
     */
    private void showLastBeacon()
        {
        if (_model.getUser().getState() != ContainerLogin.StateCompleted) return;

        // check shared preferences and retrieve last entered region, then remove record from user-defaults
        SharedPreferences shp = getContext().getSharedPreferences(SharedPreferencesKey, Activity.MODE_PRIVATE);

        String beaconIdentifierLastInside = shp.getString(UserDefaultsKeyBeaconLastInside, null);
        if (beaconIdentifierLastInside == null) return;

        final SharedPreferences.Editor editor = shp.edit();
        editor.remove(UserDefaultsKeyBeaconLastInside);
        editor.commit();

        // compare with last entered identifier
        ArrayList<ContentContainer> containers = ContentHandler.getAllContainerFromParent(_model.getContainerContent(), ContentContainer.class);

        for (ContentContainer containter : containers)
            {
            ContainerBase container = (ContainerBase)containter;
            if (beaconIdentifierLastInside.equals(container.getIdentifier()) == false) continue;

            if (_model.getOpenedContainers().peek() == container) return;

            if (_model.getOpenedContainers().contains(container)) _model.getOpenedContainers().popTo(container);
            else _model.getOpenedContainers().push(container);

            // Only the first container with the identifier is used.
            break;
            }
        }

    /**
     * Unhides each hidden child of the folder that has at least one beacon child and whose own
     * identifier is in the handled list, that is, a beacon parent whose region was already
     * entered. The handled list is read from preferences at most once, and only when a hidden
     * child with a beacon child is found. Listeners get a single 'children' notification, and only
     * if something changed.
     */
    private void loadFolder(ContainerFolder folder)
        {
        boolean dirty = false;
        ArrayList<String> beaconsAlreadyHandled = null;

        for (ContentContainer cc : folder.getChildren())
            {
            ContainerBase child = (ContainerBase)cc;
            if (child.getIsHidden())
                {
                // Without an identifier a child can never match the handled list.
                if (child.getIdentifier() == null) continue;

                // do any of our children have the 'beacon' type?
                for (ContentContainer cc_pp : child.getChildren())
                    {
                    ContainerBase cb_pp = (ContainerBase)cc_pp;
                    if (!(cb_pp instanceof ContainerBeacon)) continue;

                    // do we have any connection with our internal store?
                    if (beaconsAlreadyHandled == null) beaconsAlreadyHandled = getBeaconsAlreadyHandledFromPrefs();

                    if ((beaconsAlreadyHandled != null) && (beaconsAlreadyHandled.contains(child.getIdentifier())))
                        {
                        // reveal the hidden child
                        child.setIsHidden(false);
                        dirty = true;
                        // One beacon child is enough, so the rest of this child's children need no
                        // check.
                        break;
                        }
                    }
                }
            }

        // notifications
        if (dirty) folder.notify("children");
        }

    /**
     * Returns a new mutable list on each call, empty when nothing was stored, so callers can add
     * to it.
     */
    private ArrayList<String> getBeaconsAlreadyHandledFromPrefs()
        {
        // get previous cache
        final SharedPreferences shp = getContext().getSharedPreferences(SharedPreferencesKey, Activity.MODE_PRIVATE);
        final String beaconsAlreadyHandledCached = shp.getString(UserDefaultsKeyBeaconsAlreadyHandled, null);
        if (beaconsAlreadyHandledCached != null) return new ArrayList<>(Arrays.asList(TextUtils.split(beaconsAlreadyHandledCached, ";")));
        return new ArrayList<>();
        }

    //----------------------------------------------------------------- ISEContainerHandler -----------------------------------------------------------------//

    @Override
    protected void loadContainer(ContainerBase container)
        {
        super.loadContainer(container);

        if (container instanceof ContainerWizardBluetooth)
            {
            ContainerWizardBluetooth c = (ContainerWizardBluetooth) container;

            // Next is relayed back to this handler; relayCommandCanExecute and relayCommandExecute
            // recognise it by identity against getCommandNext.
            c.setCommandNext(new RelayCommand(container, this));
            }
        else if (container instanceof ContainerFolder)
            {
            // Opening a folder reveals its hidden children whose beacon regions were already
            // entered.
            loadFolder((ContainerFolder) container);
            }
        }

    @Override
    protected void unloadContainer(ContainerBase container)
        {
        super.unloadContainer(container);

        if (container instanceof ContainerWizardBluetooth)
            {
            ContainerWizardBluetooth c = (ContainerWizardBluetooth) container;

            // The command created in loadContainer is disposed and cleared, so the identity checks
            // no longer match it.
            commandDispose(c.getCommandNext());
            c.setCommandNext(null);
            }
        }

    //----------------------------------------------------------------- IISEBaseHandler WorkAround -----------------------------------------------------------------//

    @Override
    protected void baseHandlerPermissionResult(final String permission, final boolean granted)
        {
        super.baseHandlerPermissionResult(permission, granted);

        // Runs on both grant and denial; updateBeacons checks the permission itself and returns
        // early when it is missing.
        if (android.Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) updateBeacons();
        }

    //----------------------------------------------------------------- BaseHandler WorkAround -----------------------------------------------------------------//

    @Override
    public void applicationDidResume()
        {
        super.applicationDidResume();

        // show the content of the last entered beacon, then refresh the monitored regions
        showLastBeacon();
        updateBeacons();
        }

    //----------------------------------------------------------------- RelayCommandWorkAround -----------------------------------------------------------------//

    @Override
    public boolean relayCommandCanExecute(final RelayCommand command, final Object argument)
        {
        if (command.getObject() instanceof ContainerWizardBluetooth)
            {
            ContainerWizardBluetooth con = (ContainerWizardBluetooth) command.getObject();
            // The wizard's next command is always enabled, whatever the permission state.
            if (command == con.getCommandNext()) return true;
            }

        return super.relayCommandCanExecute(command, argument);
        }

    @Override
    public void relayCommandExecute(final RelayCommand command, final Object argument)
        {
        super.relayCommandExecute(command, argument);

        if (command.getObject() instanceof ContainerWizardBluetooth)
            {
            ContainerWizardBluetooth con = (ContainerWizardBluetooth) command.getObject();
            if (command == con.getCommandNext())
                {
                // request location permission if needed
                if (baseHandlerPermissionIsGranted(Manifest.permission.ACCESS_FINE_LOCATION) == false) baseHandlerPermissionRequest(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});

                // skip to next
                con.getCommandSkip().execute(null);
                }
            }
        }

    //----------------------------------------------------------------- IObservableCollection WorkAround -----------------------------------------------------------------//

    @Override
    public void observableCollectionDidAddObject(final ObservableCollection<Object> collection, final Object object)
        {
        super.observableCollectionDidAddObject(collection, object);

        // super runs first, so its own handling still sees the request before it is removed.
        if ((collection == _model.getCompletedRequests()) && (object instanceof RequestPush))
            {
            // we don't care about these requests; act as if it never happened this way the list won't grow infinitely
            collection.remove(object);
            }
        }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------//

    //----------------------------------------------------------------- MonitorNotifier -----------------------------------------------------------------//

    @Override
    public void didEnterRegion(final Region region)
        {
        // execute on the main thread
        Activity act = MainActivity.getSharedActivity();

        // Dialogs and container changes must run on the main thread. The handling is posted, so
        // the other monitor callbacks (MainApplication's bootstrap) go first.
        new Handler(act.getMainLooper()).post(new Runnable()
            {
            @Override
            public void run()
                {
                // Repeated entries for the same region are absorbed by the handled list in
                // handleInsideRegion.
                handleInsideRegion(region.getUniqueId());
                }
            }
        );
        }

    /**
     * Leaving a region changes nothing here; in this class the handled list is cleared only at
     * sign-out.
     */
    @Override
    public void didExitRegion(final Region region)
        {
        }

    @Override
    public void didDetermineStateForRegion(final int state, final Region region)
        {
        // Only INSIDE is handled, so being inside a region when monitoring starts counts as
        // entering it; a later didEnterRegion for the same parent is then skipped by the handled
        // list.
        if (state == MonitorNotifier.INSIDE)
            {
            // execute on the main thread
            Activity act = MainActivity.getSharedActivity();

            new Handler(act.getMainLooper()).post(new Runnable()
                {
                @Override
                public void run()
                    {
                    handleInsideRegion(region.getUniqueId());
                    }
                }
            );
            }
        }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------//

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int mode)
        {
        // BeaconManager binds its service through this consumer, so the binding is made with the
        // handler's context.
        return getContext().bindService(intent, connection, mode);
        }

    @Override
    public void unbindService(ServiceConnection connection)
        {
        // Counterpart used when the manager unbinds this consumer.
        getContext().unbindService(connection);
        }

    @Override
    public Context getApplicationContext()
        {
        // The base also passes this to BeaconManager.getInstanceForApplication, so the manager
        // gets the shared activity's application context.
        return MainActivity.getSharedActivity().getApplicationContext();
        }

    @Override
    public void onBeaconServiceConnect()
        {
        // The notifier is set before updateBeacons starts monitoring, so region callbacks reach
        // this handler from the first region on.
        _managerBeacon.setMonitorNotifier(this);

        updateBeacons();
        }

    /**
     * Overridden as empty; location fixes are not used here.
     */
    @Override
    public void onLocationChanged(Location argLocation)
        {
        }

    @Override
    public void propertyChange(PropertyChangeEvent argEvent)
        {
        super.propertyChange(argEvent);

        if (_model == null) return;

        if (argEvent.getSource() == _model.getUser())
            {
            if (argEvent.getPropertyName().equals("isAuthenticated"))
                {
                // Only sign-out clears the cache; signing in leaves it alone until updateBeacons
                // rewrites it.
                if (_model.getUser().getIsAuthenticated() == false)
                    {
                    // clear cached beacon data

                    SharedPreferences.Editor editor = getContext().getSharedPreferences(BeaconHandler.SharedPreferencesKey, Activity.MODE_PRIVATE).edit();
                    // With every cached key removed, no parent counts as handled after the next
                    // sign-in and no last-inside content is pending.
                    editor.remove(BeaconHandler.UserDefaultsKeyBeacons);
                    editor.remove(BeaconHandler.UserDefaultsKeyBeaconsAlreadyHandled);
                    editor.remove(BeaconHandler.UserDefaultsKeyBeaconLastInside);
                    editor.remove(BeaconHandler.UserDefaultsKeyRegionIdentifiers);
                    editor.remove(BeaconHandler.UserDefaultsKeyRegionAlreadyHandled);
                    editor.remove(BeaconHandler.UserDefaultsKeyNotificationTexts);
                    editor.remove(BeaconHandler.UserDefaultsKeyBeaconContainerParentIds);
                    editor.commit();
                    }
                }
            else if (argEvent.getPropertyName().equals("state"))
                {
                // State changes rerun updateBeacons, which acts only once the state is completed.
                updateBeacons();
                }
            }

        else if (argEvent.getSource() == _model.getProject())
            {
            if (argEvent.getPropertyName().equals("timestamp"))
                {
                updateBeacons();

                // After new project content arrives, the root content is treated as a folder so
                // its hidden, already handled children show again.
                loadFolder(_model.getContainerContent());
                }
            }
        }

    @Override
    public void onClick(DialogInterface argDialog, int argResult)
        {
        // Any button other than the negative one opens the last-inside content saved by
        // handleInsideRegion.
        if (_alertViewCurrent == AlertViewTagBeaconDetected)
            if (argResult != DialogInterface.BUTTON_NEGATIVE) showLastBeacon();

        // Reset after every answer, so a later dialog must set its tag again.
        _alertViewCurrent = 0;
        }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------//
    }
//**************************************************************************************//
