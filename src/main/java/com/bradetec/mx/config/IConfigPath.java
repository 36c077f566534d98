package com.bradetec.mx.config;

/**
 * The path of an attribute inside a config element: a sequence of attribute names and list
 * indexes.
 */
public interface IConfigPath
{
    public int size();

    public String getFirstComponent();

    public String getLastComponent();

    /**
     * @return the components from start to the end.
     */
    public IConfigPath subPath(int start);

    /**
     * @return the components from start up to (not including) end.
     */
    public IConfigPath subPath(int start, int end);

    /**
     * Appends a component to this path.
     * @return this path.
     */
    public IConfigPath append(String component);

    /**
     * Appends the components of another path to this path.
     * @return this path.
     */
    public IConfigPath append(IConfigPath path);

    public void removeComponent(int index);
}
