#!/bin/bash
# STAND-IN for the phone's ENET link and a VPN peer, made as root with network namespaces:
# the car's namespace joined to this machine by the veth pair enet0 (ENET, 169.254.0.0/16) with
# the car's stand-in (stubs/car) running inside it, and the peer's namespace joined by vpn0
# (10.68.12.0/24). EnetNetwork.discover and discoverVpn skip loopback addresses, hence this link.
#   bash stubs/link/link.sh up     (again: rebuilt from scratch)
#   bash stubs/link/link.sh down
# Settings (environment): CAR_MAC, CAR_VIN, CAR_MGU_PORT.
set -eu
cd "$(dirname "$0")/../.."
CAR=remoteenet-car PEER=remoteenet-peer

down() {
    ip netns pids "$CAR" 2>/dev/null | xargs -r kill 2>/dev/null || true
    ip netns del "$CAR" 2>/dev/null || true
    ip netns del "$PEER" 2>/dev/null || true
    ip link del enet0 2>/dev/null || true
    ip link del vpn0 2>/dev/null || true
}

down
[ "${1:-up}" = down ] && exit 0
ip netns add "$CAR"
ip netns add "$PEER"
ip link add enet0 type veth peer name eth0 netns "$CAR"
ip addr add 169.254.68.1/16 dev enet0
ip link set enet0 up
ip -n "$CAR" addr add 169.254.68.2/16 dev eth0
ip -n "$CAR" addr add 169.254.68.3/16 dev eth0
ip -n "$CAR" link set eth0 up
ip -n "$CAR" link set lo up
ip link add vpn0 type veth peer name eth0 netns "$PEER"
ip addr add 10.68.12.1/24 dev vpn0
ip link set vpn0 up
ip -n "$PEER" addr add 10.68.12.2/24 dev eth0
ip -n "$PEER" link set eth0 up

log=$(mktemp)
setsid ip netns exec "$CAR" java stubs/car/CarStandIn.java --unicast 169.254.68.2 --broadcast 169.254.255.255 \
    --mac "${CAR_MAC:-001A37C0FFEE}" --vin "${CAR_VIN:-WBA00000000000001}" \
    --mgu 169.254.68.3 --mgu-port "${CAR_MGU_PORT:-22}" > "$log" 2>&1 < /dev/null &
for _ in $(seq 60); do
    grep -q "car stand-in on" "$log" && { cat "$log"; exit 0; }
    sleep 0.5
done
cat "$log"
exit 1
