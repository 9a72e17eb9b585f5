/*
 * Mirrors an ObservableStack of containers as child template views stacked in the same order.
 * Push, pop and pop-to notifications arrive through the listener methods and become addContainer
 * and removeContainer calls. Pushing hides and unloads the template underneath, and popping the
 * top one reloads and shows the template it uncovers. load builds templates from the stack's
 * current contents on the first call, reloads any unloaded ones and subscribes to the stack.
 * unload unloads them and unsubscribes, so the view listens only from load until unload.
 */
package com.alsator.p865.view.controls;

import android.content.Context;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ObservableStack;
import com.alsator.p865.view.selectors.ContainerTemplateSelector;
import com.alsator.p865.view.templates.ContainerBaseTemplate;

import java.util.ArrayList;

public class ContainerStackView extends CustomView implements ObservableStack.IObservableStackListener<ContainerBase>
{
	@Override
	protected void initialize(Object owner)
	{
		super.initialize(owner);

		// The owner handed to the constructor must be the ObservableStack; this is an unchecked
		// cast.
		_stack = (ObservableStack<ContainerBase>)(owner);
		_templates = new ArrayList<ContainerBaseTemplate>();
	}

	private void addContainer(ContainerBase container)
	{
		ContainerBaseTemplate template = ContainerTemplateSelector.selectTemplateForContainer(container,getContext());

		// A container with no matching template is skipped, so there can be fewer children than
		// stack entries.
		if(template != null)
		{
			// The last child is the current top, and it is covered by the new template.
			if(getChildCount() > 0)
			{
				ContainerBaseTemplate previousTemplate = (ContainerBaseTemplate)getChildAt(getChildCount() - 1);
				previousTemplate.hide();
				previousTemplate.setVisibility(GONE);
				previousTemplate.unload();
			}

			template.load();
			_templates.add(template);
			addView(template);
			template.show();
		}
	}

	private void removeContainer(ContainerBase container)
	{
		// Searches from the top down and removes only the first template that holds this exact
		// container instance (reference comparison).
		int index = getChildCount() - 1;

		while(index >= 0)
		{
			ContainerBaseTemplate template = (ContainerBaseTemplate)getChildAt(index);

			if(template.getContainer() == container)
			{
				_templates.remove(template);
				template.hide();
				removeView(template);
				template.unload();
				template.dispose();

				// The index equals the new child count only when the removed template was the last
				// child. Then the template below becomes the top. Example: with three children,
				// removing index 2 leaves a count of 2, so child 1 is revealed. Removing index 1
				// also leaves a count of 2, which is not 1, so nothing is revealed.
				if((index > 0) && (index == getChildCount()))
				{
					template = (ContainerBaseTemplate)getChildAt(index - 1);
					template.load();
					template.setVisibility(VISIBLE);
					template.show();
				}

				break;
			}

			index--;
		}
	}

	@Override
	public void load()
	{
		super.load();

		// Templates are built from the stack only on the first load. Later loads reuse them and
		// reload the ones that were unloaded in between.
		if(_templates.size() == 0)
		{
			for(ContainerBase container : _stack)
			{
				addContainer(container);
			}
		}

		for(ContainerBaseTemplate template : _templates)
		{
			if(!template.getIsLoaded())
			{
				template.load();
			}
		}

		_stack.addListener(this);
	}

	@Override
	public void show()
	{
		super.show();

		for(ContainerBaseTemplate template : _templates)
		{
			if(!template.getIsVisible())
			{
				template.show();
			}
		}
	}

	@Override
	public void hide()
	{
		super.hide();

		for(ContainerBaseTemplate template : _templates)
		{
			if(template.getIsVisible())
			{
				template.hide();
			}
		}
	}

	@Override
	public void unload()
	{
		super.unload();

		for(ContainerBaseTemplate template : _templates)
		{
			if(template.getIsLoaded())
			{
				template.unload();
			}
		}

		_stack.removeListener(this);
	}

	public void stackDidPushObject(ObservableStack<ContainerBase> stack,ContainerBase container)
	{
		addContainer(container);
	}

	public void stackDidPopObject(ObservableStack<ContainerBase> stack,ContainerBase container)
	{
		removeContainer(container);
	}

	public void stackDidPopToObject(ObservableStack<ContainerBase> stack,ContainerBase container,ArrayList<ContainerBase> disposedContainers)
	{
		// Removes templates from the top down until it reaches the one holding the target
		// container, which stays. Each removal reveals the next template down. If no child holds
		// the target, every template is removed.
		int index = getChildCount() - 1;

		while(index >= 0)
		{
			ContainerBaseTemplate template = (ContainerBaseTemplate)getChildAt(index);

			if(template.getContainer() == container)
			{
				break;
			}

			removeContainer(template.getContainer());
			index--;
		}
	}

	public void stackDidClear(ObservableStack<ContainerBase> stack) 
	{
		throw new RuntimeException("stackDidClear not implemented");
	}

	public ContainerStackView(ObservableStack<ContainerBase> stack,Context context)
	{
		super(context,stack);
	}

	public ObservableStack<ContainerBase> getStack()
	{
		return(_stack);
	}

	private ObservableStack<ContainerBase> _stack;
	private ArrayList<ContainerBaseTemplate> _templates;
}
