package main;

/**
 * Element type of Protocol's data list; Protocol only names it.
 */
public class DataList {
}
