/*
 * Event classes posted over EventBus; only SettingsEvent carries data.
 */
package unnamed

class PageFinishEvent

class ServerConnectedEvent

class ServerReconnectEvent

class ServerRestoreEvent

class ServerRetryEvent

class ServerUpdateEvent

class SettingsEvent {
    var isAccepted = false
}
