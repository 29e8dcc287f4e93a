/*
 * The contract each module's item factory fulfils: register its types in the shared registry, and
 * rebuild items from saved state or from server JSON.
 */
package com.ixmeno.lib.gui.items;

import android.os.Bundle;

import org.json.JSONObject;

/** фабрика итемов одного модуля: регистрирует свои типы в ItemFactory */
public interface IItemFactory
{
	public void connect();
	public Item create(Bundle oItem);
	public Item create(JSONObject oItem);
}
