/*
 * Hands out instances of a value class: one shared default made on first use, plus one instance
 * per name, created and stored on first lookup. The constructor builds a throwaway instance to
 * learn the type for the descriptor. Each named instance made on lookup is also reported to the
 * sink when one is set.
 */
package yeti.util;

import java.util.HashMap;
import java.util.Iterator;

import yeti.vm.IValue;
import yeti.vm.VMException;
import yeti.vm.data.TypeDescriptor;

public class ConfigurableType<T extends IValue> extends TypeDescriptor implements Iterable<String>
{
	private T defaultInstance;
	
	private HashMap<String, T> instances = new HashMap<String, T>();
	
	private KitchenSink sink;
	
	private Class<T> clazz;

	public ConfigurableType(Class<T> clazz, KitchenSink sink)
	{
		this.sink = sink;
		this.clazz = clazz;
		
		try
		{
			// The class needs a constructor that newInstance can call, and any failure becomes a
			// VMException.
			super.setType(clazz.newInstance().getType());
		}
		catch (Throwable t)
		{
			throw new VMException("Cannot create instance of " + this.getClass().getName(), t);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public T getObjectForName(Object instance, String name)
	{
		try
		{
			IValue defaultInstance;

			// A null name selects the shared default; any other name gets its own instance, so
			// repeated calls with one name return the same object.
			if (name == null)
			{
				if (this.defaultInstance == null)
					this.defaultInstance = this.clazz.newInstance();
				
				defaultInstance = this.defaultInstance;
			}
			else
			{
				defaultInstance = instances.get(name);
				
				if (defaultInstance == null)
				{
					defaultInstance = this.clazz.newInstance();
					instances.put(name, (T)defaultInstance);
					
					if (sink != null)
						sink.addProperty(name, defaultInstance, false);
				}
				
			}
			
			return (T)defaultInstance;
		}
		catch (InstantiationException e)
		{
			throw new VMException("Unabled to create object", e);
		}
		catch (IllegalAccessException e)
		{
			throw new VMException("Unabled to create object", e);
		}
	}

	@Override
	public T readValue(Object instance)
	{
		return getObjectForName(instance, null);
	}

	public void setSink(KitchenSink sink)
	{
		this.sink = sink;
	}
	
	public T getDefault()
	{
		// Null until a null-name lookup or setDefault.
		return defaultInstance;
	}
	
	public void setDefault(T instance)
	{
		defaultInstance = instance;
	}

	public void set(String name, T instance)
	{
		instances.put(name, instance);
	}
	
	public T get(String name)
	{
		return instances.get(name);
	}

	public void dump(StringBuilder sb)
	{
		// Puts a newline before every entry except the first, and names come out in HashMap order.
		boolean first = true;
		
		if (defaultInstance != null)
		{
			sb.append("default ");
			sb.append(this.clazz.getName());
			sb.append(": ");
			sb.append(defaultInstance.toString());
			first = false;
		}
			
		for (String name : this.instances.keySet())
		{
			if (!first)
				sb.append("\n");
			
			T instance = this.instances.get(name);
			
			sb.append(this.clazz.getName());
			sb.append(' ');
			sb.append(name);
			sb.append(": ");
			sb.append(instance.toString());
			
			first = false;
		}
		
	}

	@Override
	public Iterator<String> iterator()
	{
		// Yields names only, never the default.
		return this.instances.keySet().iterator();
	}
}
