/*
 * Builds a timeline-style template for a container. It resolves a class named "ContainerTimeline"
 * plus the container's simple name without "Container" plus "Template", falling back to the user
 * or base timeline template. It then instantiates that class reflectively with the container and
 * context. Links are not followed to their targets here.
 */
package com.alsator.p865.view.selectors;

import android.content.Context;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.view.templates.ContainerPreviewBaseTemplate;
import com.alsator.p865.view.templates.ContainerTimelineBaseTemplate;
import com.alsator.p865.view.templates.ContainerTimelineUserTemplate;

import java.lang.reflect.Constructor;

/**
 * The static selectTemplateForContainer below hides the parent's method of the same signature
 * rather than overriding it. Which one runs depends on the class named at the call site.
 */
public class ContainerTimelineTemplateSelector extends ContainerPreviewTemplateSelector
{
    public static ContainerPreviewBaseTemplate selectTemplateForContainer(
            final ContainerBase container, final Context context)
    {
        // Test for specific class
        String containerName = "ContainerTimeline" + container.getClass().getSimpleName().replace("Container", "") + "Template";
        Class<?> templateType = null;
        // For example, ContainerUser becomes "ContainerTimelineUserTemplate", looked up in the
        // package of ContainerPreviewBaseTemplate.
        try { templateType = Class.forName(ContainerPreviewBaseTemplate.class.getName().replace(ContainerPreviewBaseTemplate.class.getSimpleName(), "") + containerName); }
        catch(ClassNotFoundException e) {}

        // If none was found, get default by object type
        if(templateType == null)
        {
            if(container instanceof ContainerUser)
                templateType = ContainerTimelineUserTemplate.class;

            else
                templateType = ContainerTimelineBaseTemplate.class;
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

                // The built object is cast to ContainerPreviewBaseTemplate, so timeline templates
                // must extend it. A failed cast is caught below and rethrown unchecked.
                if(parameterTypes[0].isAssignableFrom(ContainerBase.class))
                    return (ContainerPreviewBaseTemplate)constructor.newInstance(container, context);
            }

            // Null when no two-parameter constructor with a suitable first parameter exists.
            return null;
        }
        catch(final Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
