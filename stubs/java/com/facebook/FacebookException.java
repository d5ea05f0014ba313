// Stand-in for the Facebook SDK's FacebookException: the error a FacebookCallback can receive.
package com.facebook;

public class FacebookException extends RuntimeException {
}
