-- Local prosody (Debian 0.12) for the tests. Started by xmpp/start, which sets
-- PROSODY_TEST_DIR to <project>/target/prosody (data, pid, log and certs live there).
local dir = ENV_PROSODY_TEST_DIR or "../target/prosody"

run_as_root = true -- CI runs as root; harmless otherwise
pidfile = dir .. "/prosody.pid"
data_path = dir .. "/data"
log = { { levels = { min = "info" }, to = "file", filename = dir .. "/prosody.log" } }

interfaces = { "127.0.0.1" }
local_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = { 5223 }
legacy_ssl_ports = {}
s2s_ports = {}
http_ports = {}
https_ports = {}
component_ports = {}

certificates = dir
ssl = { certificate = dir .. "/localhost.crt", key = dir .. "/localhost.key" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"
allow_registration = false

modules_enabled = { "roster", "saslauth", "tls", "disco", "private", "ping", "posix" }
modules_disabled = { "s2s", "s2s_auth_certs", "http", "admin_telnet", "admin_shell" }

VirtualHost "localhost"

Component "conference.localhost" "muc"
	restrict_room_creation = false -- anyone may create rooms
	muc_room_locking = false -- new rooms usable at once (no instant-room form needed)
