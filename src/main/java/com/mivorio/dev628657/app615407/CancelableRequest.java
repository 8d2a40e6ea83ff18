/*
 * A Cancelable that declares no further members.
 */
package com.mivorio.dev628657.app615407;

public interface CancelableRequest extends Cancelable
{
}
