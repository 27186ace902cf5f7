package com.ralverex;

import java.util.ArrayList;

/**
 * The controllers an ActivityWithControllers forwards its lifecycle to, in the order added.
 */
public class ActivityControllerList extends ArrayList<IActivityController>
{
}
