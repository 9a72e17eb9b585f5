/*
 * Builds the full template for a container. It looks up a class named after the container's simple
 * class name plus "Template" in the template package. If none exists, it falls back to a messages,
 * folder or base template chosen by type. It then instantiates that class reflectively with the
 * container and context. Unlike the preview selector, links are not resolved to their targets.
 */
package com.alsator.p865.view.selectors;

import android.content.Context;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerFolder;
import com.alsator.p865.valueObjects.ContainerMessages;
import com.alsator.p865.view.templates.ContainerBaseTemplate;
import com.alsator.p865.view.templates.ContainerFolderTemplate;
import com.alsator.p865.view.templates.ContainerMessagesTemplate;

import java.lang.reflect.Constructor;

public class ContainerTemplateSelector
{
    public static ContainerBaseTemplate selectTemplateForContainer(
            final ContainerBase container, final Context context)
    {
        // Test for specific template
        String containerName = container.getClass().getSimpleName() + "Template";
        Class<?> templateType = null;
        // For example, a ContainerFolder maps to "ContainerFolderTemplate" in the package of
        // ContainerBaseTemplate. ClassNotFoundException leaves templateType null so the type-based
        // fallback below applies.
        try { templateType = Class.forName(ContainerBaseTemplate.class.getName().replace(ContainerBaseTemplate.class.getSimpleName(), "") + containerName); }
        catch(ClassNotFoundException e) {}

        // If none was found, get default by object type
        if(templateType == null)
        {
            // The checks run in order and the first match wins. A container that is both a
            // messages and a folder type would get the messages template.
            if(container instanceof ContainerMessages)
                templateType = ContainerMessagesTemplate.class;

            else if(container instanceof ContainerFolder)
                templateType = ContainerFolderTemplate.class;

            else
                templateType = ContainerBaseTemplate.class;
        }

        // Create instance of type
        try
        {
            final Constructor<?>[] constructors = templateType.getDeclaredConstructors();
            for(final Constructor<?> constructor : constructors)
            {
                final Class<?>[] parameterTypes = constructor.getParameterTypes();
                if(parameterTypes == null || parameterTypes.length != 2)
                    continue;

                // Accepts a constructor whose first parameter can hold a ContainerBase. The second
                // argument is passed as the context without checking its declared type.
                if(parameterTypes[0].isAssignableFrom(ContainerBase.class))
                    return (ContainerBaseTemplate)constructor.newInstance(container, context);
            }

            return null;
        }
        catch(final Exception e)
        {
            // Any reflective or constructor failure is rethrown unchecked rather than returning
            // null.
            throw new RuntimeException(e);
        }
    }
}
