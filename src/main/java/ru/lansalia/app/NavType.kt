/*
 * Lists the four navigation destinations in declared order.
 */
package ru.lansalia.app

enum class NavType { Home, History, Crown, Profile }
