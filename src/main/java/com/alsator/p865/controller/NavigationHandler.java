/*
 * Gives every container load, unload, back, home and select commands and drives the model's stack
 * of opened containers with them. Load and unload are counted per container identifier, so a
 * container shown in several views is unloaded only when its last view unloads it. Back pops the
 * stack and home returns to its first container. Select opens a URL as a website, moves back to an
 * already opened container with the same identifier, or initializes a new container and either
 * hands it to a handler that selects it or pushes it.
 */
package com.alsator.p865.controller;

import android.webkit.URLUtil;

import com.alsator.p865.commands.ICommand;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerImage;
import com.alsator.p865.valueObjects.ContainerWebsite;

import java.net.URL;
import java.util.HashMap;

public class NavigationHandler extends BaseHandler {

    //Load count per container identifier
    private HashMap<String, Integer> _loadedContainers = new HashMap<String, Integer>();

    //MARK: protected BaseHandler functions override
    @Override
    protected void initializeContainer(ContainerBase container) {
        super.initializeContainer(container);

        // Load and unload are created at initialization rather than on load, because they are the
        // commands that trigger loading.
        container.setCommandLoad(new RelayCommand(container, this));
        container.setCommandUnload(new RelayCommand(container, this));
    }

    @Override
    protected void disposeContainer(ContainerBase container) {
        super.disposeContainer(container);
    }

    @Override
    protected void loadContainer(ContainerBase container) {
        super.loadContainer(container);

        // Back, home and select are replaced only when missing or when their listener is null, so
        // commands set up elsewhere are kept.
        if (container.getCommandBack() == null || ((RelayCommand) container.getCommandBack()).getRelayListener() == null) {
            container.setCommandBack(new RelayCommand(container, this));
        }

        if (container.getCommandHome() == null || ((RelayCommand) container.getCommandHome()).getRelayListener() == null) {
            container.setCommandHome(new RelayCommand(container, this));
        }

        if (container.getCommandSelect() == null || ((RelayCommand) container.getCommandSelect()).getRelayListener() == null) {
            container.setCommandSelect(new RelayCommand(container, this));
        }

        container.setUser(this._model.getUser());
    }

    @Override
    protected void unloadContainer(ContainerBase container) {
        super.unloadContainer(container);

        //User is the global observable that is used as user property in all containers
        if (container == this._model.getUser()) {
            //Do not touch commands
        }
        else {
            // Only commands whose listener is this handler are disposed; commands owned by other
            // listeners are left alone.
            if (container.getCommandBack() != null && ((RelayCommand) container.getCommandBack()).getRelayListener() == this) {
                container.getCommandBack().dispose();
            }
            if (container.getCommandHome() != null && ((RelayCommand) container.getCommandHome()).getRelayListener() == this) {
                container.getCommandHome().dispose();
            }
            if (container.getCommandSelect() != null && ((RelayCommand) container.getCommandSelect()).getRelayListener() == this) {
                container.getCommandSelect().dispose();
            }
        }

        container.setUser(null);
    }

    //MARK: BaseHandler functions override
    public boolean canSelectContainer(ContainerBase container) {
        // Any container can be selected except the one already on top.
        return container != this._model.getOpenedContainers().peek();
    }

    public boolean relayCommandCanExecute(RelayCommand command, Object parameter) {
        boolean result = super.relayCommandCanExecute(command, parameter);

        ContainerBase container = (ContainerBase) command.getObject();

        // Back is allowed for a stacked container unless it is at the bottom; for any other
        // container, only while the stack holds more than one entry.
        if (command == container.getCommandLoad()) {
            return true;
        }
        else if (command == container.getCommandUnload()) {
            return true;
        }
        else if (command == container.getCommandBack()) {
            if (this._model.getOpenedContainers().contains(container)) {
                return this._model.getOpenedContainers().indexOf(container) > 0;
            }

            return this._model.getOpenedContainers().size() > 1;
        }
        else if (command == container.getCommandHome()) {
            return this._model.getOpenedContainers().size() > 1;
        }
        else if (command == container.getCommandSelect()) {
            // Select accepts a valid URL, a container that some handler can select, or any
            // ContainerBase subclass. A null or any other parameter is rejected.
            if (parameter == null) {
                return false;
            }
            else if (parameter instanceof URL) {
                URL url = (URL) parameter;
                return URLUtil.isValidUrl(url.toString());
            }
            else if (parameter instanceof ContainerBase) {
                ContainerBase container2 = (ContainerBase) parameter;
                return BaseHandler.canSelectContainerAll(container2);
            }
            else if (parameter instanceof Class) {
                Class containerClass = (Class) parameter;

                if (!ContainerBase.class.isAssignableFrom(containerClass)) {
                    return false;
                }
            }
            else {
                return false;
            }
            return true;
        }

        return result;
    }

    public void relayCommandExecute(RelayCommand command, Object parameter) {
        super.relayCommandExecute(command, parameter);

        ContainerBase container = (ContainerBase) command.getObject();

        if (command == container.getCommandLoad()) {
            BaseHandler.loadContainerAll(container);

            // A GUID is assigned when missing, so the load count always has a key.
            if (container.getIdentifier() == null) {
                container.setIdentifier(createGUID());
            }

            //Count number of loads
            int count = 0;
            // Example: two loads give a count of 2. The first unload lowers it to 1 and leaves the
            // container loaded; the second reaches 0, unloads it and removes the entry.
            if (this._loadedContainers.containsKey(container.getIdentifier())) {
                count = this._loadedContainers.get(container.getIdentifier());
            }
            count++;
            this._loadedContainers.put(container.getIdentifier(), count);
        }
        else if (command == container.getCommandUnload()) {
            int count = 0;
            if (container.getIdentifier() != null) {
                if (this._loadedContainers.containsKey(container.getIdentifier())) {
                    count = this._loadedContainers.get(container.getIdentifier());
                    count--;
                    this._loadedContainers.put(container.getIdentifier(), count);
                }
            }

            // The count is also 0 when the identifier is null or was never counted, so such a
            // container is unloaded right away.
            if (count <= 0) {
                BaseHandler.unloadContainerAll(container);
                if (this._loadedContainers.containsKey(container.getIdentifier())) {
                    this._loadedContainers.remove(container.getIdentifier());
                }
            }
            else {
                //Still loaded in other view(s)
            }
        }
        else if (command == container.getCommandBack()) {
            // With a single container there is nothing to go back to, so the stack is left as it
            // is.
            if (this._model.getOpenedContainers().size() == 1) {
                //Keep the first container on the stack
                return;
            }
            this._model.getOpenedContainers().pop();
        }
        else if (command == container.getCommandHome()) {
            // Popping to element 0 leaves only the root container open.
            this._model.getOpenedContainers().popTo(this._model.getOpenedContainers().get(0));
        }
        else if (command == container.getCommandSelect()) {
            ContainerBase containerSelect = null;

            if (parameter instanceof URL) {
                URL url = (URL) parameter;

                // A URL always opens a new website container on top of the stack and skips the
                // identifier lookup below.
                ContainerWebsite website = (ContainerWebsite) BaseHandler.initializeContainerAll(new ContainerWebsite());
                website.setPath(url.toString());

                this._model.getOpenedContainers().push(website);

                return;
            }
            else if (parameter instanceof ContainerBase) {
                containerSelect = (ContainerBase) parameter;
            }
            else {
                Class containerClass = (Class) parameter;
                try {
                    // A Class parameter is instantiated through its public no-argument
                    // constructor.
                    containerSelect = (ContainerBase) containerClass.newInstance();
                } catch (Exception e) { }
            }

            // An image container with children is replaced by its first child, which is then the
            // container selected.
            if (containerSelect instanceof ContainerImage) {
                if (containerSelect.getChildren().size() > 0) {
                    containerSelect = (ContainerBase) containerSelect.getChildren().get(0);
                }
            }

            //Find container in queue by identifier, ignore other properties of containerSelect
            if (containerSelect.getIdentifier() != null) {
                // The first match counted from the bottom of the stack wins, and everything above
                // it is popped.
                for (ContainerBase containerOpened : this._model.getOpenedContainers())  {
                    if (containerOpened.getIdentifier() != null && containerOpened.getIdentifier().equals(containerSelect.getIdentifier())) {
                        this._model.getOpenedContainers().popTo(containerOpened);
                        return;
                    }
                }
            }

            // A container without a load command has not been initialized yet, so all handlers
            // initialize it first.
            if (containerSelect.getCommandLoad() == null) {
                BaseHandler.initializeContainerAll(containerSelect);
            }

            // The same object already on the stack is brought back by popping to it. Otherwise a
            // handler that selects the container itself takes over, and only if none does is it
            // pushed.
            if (this._model.getOpenedContainers().contains(containerSelect)) {
                this._model.getOpenedContainers().popTo(containerSelect);
            }
            else if (BaseHandler.selectContainerAll(containerSelect)) {
            }
            else {
                this._model.getOpenedContainers().push(containerSelect);
            }
        }
    }
}
