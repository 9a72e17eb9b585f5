/*
 * Builds a template for a dialog. It looks up a class named after the dialog's simple class name
 * plus "Template" in the package of DialogBaseTemplate. If the class exists, it instantiates it
 * reflectively with the dialog and context. There is no type-based fallback, so a dialog with no
 * matching class yields null.
 */
package com.alsator.p865.view.selectors;

import android.content.Context;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.DialogBase;
import com.alsator.p865.view.templates.DialogBaseTemplate;

import java.lang.reflect.Constructor;

public class DialogTemplateSelector
{
    public static DialogBaseTemplate selectTemplateForDialog(
            final DialogBase dialog, final Context context)
    {
        // Test for specific template
        String containerName = dialog.getClass().getSimpleName() + "Template";
        Class<?> templateType = null;
        // For example, a dialog class named DialogFoo maps to "DialogFooTemplate". A missing class
        // leaves templateType null.
        try { templateType = Class.forName(DialogBaseTemplate.class.getName().replace(DialogBaseTemplate.class.getSimpleName(), "") + containerName); }
        catch(ClassNotFoundException e) {}

        // Create instance of type
        if(templateType != null)
        {
            try
            {
                final Constructor<?>[] constructors = templateType.getDeclaredConstructors();
                for(final Constructor<?> constructor : constructors)
                {
                    final Class<?>[] parameterTypes = constructor.getParameterTypes();
                    if(parameterTypes == null || parameterTypes.length != 2)
                        continue;

                    // The first parameter must be assignable from ContainerBase, not from
                    // DialogBase. The dialog is still passed as the first argument.
                    if(parameterTypes[0].isAssignableFrom(ContainerBase.class))
                        return (DialogBaseTemplate)constructor.newInstance(dialog, context);
                }

                return null;
            }
            catch(final Exception e)
            {
                // Reflective and constructor failures become unchecked exceptions.
                throw new RuntimeException(e);
            }
        }

        // Reached only when no template class of the derived name exists.
        return null;
    }
}
