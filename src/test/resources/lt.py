# Test data through Debian's python3-libtorrent (run with /usr/bin/python3):
#   lt.py make DIR NAME PATH:SIZE...  writes the files under DIR (NAME alone for one file named NAME,
#                                     else DIR/NAME/PATH), listed in the order given, and prints
#                                     the path of DIR/NAME.torrent
#   lt.py seed TORRENT SAVE PORT [PEER [RATE]]  seeds on 127.0.0.1:PORT until its standard input
#                                     closes; with PEER it connects to 127.0.0.1:PEER once it seeds,
#                                     with RATE it uploads at most RATE bytes/s (loopback included)
import os, sys, time, libtorrent as lt

def make(d, name, specs):
    fs = lt.file_storage()
    for spec in specs:
        path, size = spec.rsplit(':', 1)
        rel = path if len(specs) == 1 and path == name else os.path.join(name, path)
        os.makedirs(os.path.dirname(os.path.join(d, rel)), exist_ok=True)
        with open(os.path.join(d, rel), 'wb') as out:
            out.write(os.urandom(int(size)))
        fs.add_file(rel, int(size))
    t = lt.create_torrent(fs, 16384, flags=lt.create_torrent.v1_only)
    t.set_comment('made by the tests')
    t.set_creator('lt.py')
    t.add_tracker('http://127.0.0.1:1/announce')
    lt.set_piece_hashes(t, d)
    out = os.path.join(d, name + '.torrent')
    with open(out, 'wb') as f:
        f.write(lt.bencode(t.generate()))
    print(out)

def seed(torrent, save, port, peer=None, rate=None):
    s = lt.session({'listen_interfaces': '127.0.0.1:%s' % port, 'enable_dht': False,
                    'enable_lsd': False, 'enable_upnp': False, 'enable_natpmp': False,
                    'upload_rate_limit': int(rate or 0)})
    if rate:
        f = lt.ip_filter()
        f.add_rule('0.0.0.0', '255.255.255.255', 1 << lt.session.global_peer_class_id)
        s.set_peer_class_filter(f)
    h = s.add_torrent({'ti': lt.torrent_info(torrent), 'save_path': save})
    while not h.status().is_seeding:
        time.sleep(0.05)
    if peer:
        h.connect_peer(('127.0.0.1', int(peer)))
    print('ready', flush=True)
    sys.stdin.read()

if sys.argv[1] == 'make':
    make(sys.argv[2], sys.argv[3], sys.argv[4:])
else:
    seed(*sys.argv[2:])
