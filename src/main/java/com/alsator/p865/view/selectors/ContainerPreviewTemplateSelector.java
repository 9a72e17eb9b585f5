/*
 * Builds the preview template for a container. A link that is not a live banner and has a target
 * is first replaced by its target. The template class is then looked up by a name derived from the
 * container's runtime class, with a user or default template as fallback. The chosen class is
 * built through reflection, passing the container and context to a two-argument constructor.
 */
package com.alsator.p865.view.selectors;

import android.content.Context;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerLink;
import com.alsator.p865.valueObjects.ContainerLiveBanner;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.view.templates.ContainerPreviewBaseTemplate;
import com.alsator.p865.view.templates.ContainerPreviewDefaultTemplate;
import com.alsator.p865.view.templates.ContainerPreviewUserTemplate;

import java.lang.reflect.Constructor;

public class ContainerPreviewTemplateSelector
{
    public static ContainerPreviewBaseTemplate selectTemplateForContainer(
            final ContainerBase container, final Context context)
    {
        // Test if container is a link
        if(container instanceof ContainerLink && !(container instanceof ContainerLiveBanner))
        {
            final ContainerLink link = (ContainerLink)container;
            // Recursion follows chains of links until a non-link or a link with a null target is
            // reached. A link with no target falls through and gets a template for the link
            // itself.
            if(link.getTarget() != null)
                return ContainerPreviewTemplateSelector.selectTemplateForContainer(link.getTarget(), context);
        }

        // Test for specific class
        String containerName = "ContainerPreview" + container.getClass().getSimpleName().replace("Container", "") + "Template";
        Class<?> templateType = null;
        // The package prefix is the base template's qualified name with its simple name removed.
        // For example, ContainerUser becomes "ContainerPreviewUserTemplate" in that package. Every
        // "Container" in the simple name is removed, not only a leading one. A missing class
        // leaves templateType null.
        try { templateType = Class.forName(ContainerPreviewBaseTemplate.class.getName().replace(ContainerPreviewBaseTemplate.class.getSimpleName(), "") + containerName); }
        catch(ClassNotFoundException e) {}

        // If none was found, get default by object type
        if(templateType == null)
        {
            // Only reached when no class of the derived name exists.
            if(container instanceof ContainerUser)
                templateType = ContainerPreviewUserTemplate.class;

            else
                templateType = ContainerPreviewDefaultTemplate.class;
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

                // The first parameter must be ContainerBase or a supertype, so a constructor
                // taking a narrower container subclass is skipped. The second parameter's type is
                // not checked. The first match in reflection's order wins.
                if(parameterTypes[0].isAssignableFrom(ContainerBase.class))
                    return (ContainerPreviewBaseTemplate)constructor.newInstance(container, context);
            }

            // Null when no declared constructor has two parameters with a suitable first one.
            return null;
        }
        catch(final Exception e)
        {
            // Reflection failures, exceptions thrown by the constructor and a failed cast all
            // surface as an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
