#!/bin/bash
# Starts the real servers that stand for a target machine of the target-site launch, on 127.0.0.1 only:
# Debian's vsftpd (FTP, port $TARGET_FTP_PORT, default 2121) and inetutils-telnetd behind socat (telnet, port
# $TARGET_TELNET_PORT, default 2323), both logging in the local user $TARGET_USER (password the same, made here).
#   sudo ./target-servers.sh start   start both (again: nothing happens while they run)
#   sudo ./target-servers.sh stop    stop them
# Needs root (it adds the user; both servers log users in) and the packages vsftpd inetutils-telnetd socat.
set -e
cd "$(dirname "$0")"
FTP_PORT=${TARGET_FTP_PORT:-2121}
TELNET_PORT=${TARGET_TELNET_PORT:-2323}
USER_NAME=${TARGET_USER:-jtarget}
DIR=$PWD/run/servers

running() { [ -f "$DIR/$1.pid" ] && kill -0 "$(cat "$DIR/$1.pid")" 2>/dev/null; }

case "$1" in
    start)
        mkdir -p "$DIR" /var/run/vsftpd/empty
        if ! id "$USER_NAME" >/dev/null 2>&1; then
            useradd -m -s /bin/bash "$USER_NAME"
            echo "$USER_NAME:$USER_NAME" | chpasswd
        fi
        if ! running vsftpd; then
            cat > "$DIR/vsftpd.conf" <<CONF
listen=YES
listen_address=127.0.0.1
listen_port=$FTP_PORT
anonymous_enable=NO
local_enable=YES
write_enable=YES
local_umask=022
pasv_enable=YES
pasv_address=127.0.0.1
pasv_min_port=30000
pasv_max_port=30100
secure_chroot_dir=/var/run/vsftpd/empty
pam_service_name=vsftpd
seccomp_sandbox=NO
CONF
            setsid /usr/sbin/vsftpd "$DIR/vsftpd.conf" >"$DIR/vsftpd.log" 2>&1 < /dev/null &
            echo $! > "$DIR/vsftpd.pid"
        fi
        if ! running telnetd; then
            setsid socat "TCP-LISTEN:$TELNET_PORT,bind=127.0.0.1,reuseaddr,fork" EXEC:/usr/sbin/telnetd,nofork \
                >"$DIR/telnetd.log" 2>&1 < /dev/null &
            echo $! > "$DIR/telnetd.pid"
        fi
        for port in "$FTP_PORT" "$TELNET_PORT"; do
            for _ in $(seq 50); do
                (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
                sleep 0.1
            done
        done
        echo "FTP on 127.0.0.1:$FTP_PORT, telnet on 127.0.0.1:$TELNET_PORT, user and password $USER_NAME" ;;
    stop)
        for s in vsftpd telnetd; do
            if running $s; then kill "$(cat "$DIR/$s.pid")"; fi
            rm -f "$DIR/$s.pid"
        done ;;
    *)
        echo "usage: $0 start|stop"; exit 2 ;;
esac
