/*
 * Declares an empty interface; implementing it adds no methods.
 */
package com.bd.android.shared.repos;

public interface IWebSecurityRepoUpdater
{
}
