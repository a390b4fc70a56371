#!/bin/sh
# Stand-in for WebSphere's wsadmin.sh, which cannot be had here. Takes -lang jython -f FILE, prints
# the file (appends it to $WSADMIN_LOG when that is set) and exits 0; exits 1 when the file is
# missing, lacks AdminConfig.save() or gives an empty -keyStorePassword.
file=
while [ $# -gt 0 ]; do
    [ "$1" = "-f" ] && file=$2
    shift
done
if [ -z "$file" ] || [ ! -f "$file" ]; then
    echo "wsadmin: no script file" >&2
    exit 1
fi
cat "$file" >> "${WSADMIN_LOG:-/dev/stdout}"
if ! grep -q 'AdminConfig.save()' "$file"; then
    echo "wsadmin: the script does not save its changes" >&2
    exit 1
fi
if grep -q -- '-keyStorePassword  ' "$file"; then
    echo "wsadmin: empty -keyStorePassword" >&2
    exit 1
fi
