// JNI side of com.valvivan.bittorrent.libtorrent.LibTorrent over libtorrent-rasterbar 2.0.
// One session per process, guarded by g_lock; torrents are found by their v1 info-hash (hex).
#include <jni.h>
#include <libtorrent/alert_types.hpp>
#include <libtorrent/bencode.hpp>
#include <libtorrent/create_torrent.hpp>
#include <libtorrent/magnet_uri.hpp>
#include <libtorrent/read_resume_data.hpp>
#include <libtorrent/session.hpp>
#include <libtorrent/torrent_info.hpp>
#include <libtorrent/torrent_status.hpp>
#include <libtorrent/write_resume_data.hpp>
#include <chrono>
#include <cstdio>
#include <fstream>
#include <iterator>
#include <mutex>
#include <sstream>

#define JNI(ret, name, ...) extern "C" JNIEXPORT ret JNICALL \
	Java_com_valvivan_bittorrent_libtorrent_LibTorrent_##name(JNIEnv* env, jobject, ##__VA_ARGS__)

namespace {

std::mutex g_lock;
lt::session* g_ses = nullptr;

// runs f, turning a C++ exception into a log line and the default value
template <class R, class F> R guard(R def, F&& f) {
	try { return f(); } catch (std::exception const& e) { std::fprintf(stderr, "LibTorrent: %s\n", e.what()); }
	return def;
}
template <class R, class F> R locked(R def, F&& f) {
	std::lock_guard<std::mutex> l(g_lock);
	return guard(def, f);
}

std::string str(JNIEnv* env, jstring s) {
	if (!s) return {};
	char const* c = env->GetStringUTFChars(s, nullptr);
	std::string r(c);
	env->ReleaseStringUTFChars(s, c);
	return r;
}
std::string hex(lt::sha1_hash const& h) { std::ostringstream o; o << h; return o.str(); }

std::vector<char> readFile(std::string const& path) {
	std::ifstream f(path, std::ios::binary);
	return std::vector<char>(std::istreambuf_iterator<char>(f), {});
}
bool writeFile(std::string const& path, std::vector<char> const& buf) {
	std::ofstream f(path, std::ios::binary | std::ios::trunc);
	f.write(buf.data(), buf.size());
	return bool(f);
}

jobject make(JNIEnv* env, char const* cls) {
	jclass c = env->FindClass(cls);
	return env->NewObject(c, env->GetMethodID(c, "<init>", "()V"));
}
jfieldID field(JNIEnv* env, jobject o, char const* name, char const* sig) {
	jclass c = env->GetObjectClass(o);
	jfieldID f = env->GetFieldID(c, name, sig);
	env->DeleteLocalRef(c);
	return f;
}
void set(JNIEnv* env, jobject o, char const* n, int v) { env->SetIntField(o, field(env, o, n, "I"), v); }
void set(JNIEnv* env, jobject o, char const* n, std::int64_t v) { env->SetLongField(o, field(env, o, n, "J"), v); }
void set(JNIEnv* env, jobject o, char const* n, float v) { env->SetFloatField(o, field(env, o, n, "F"), v); }
void set(JNIEnv* env, jobject o, char const* n, bool v) { env->SetBooleanField(o, field(env, o, n, "Z"), v); }
void set(JNIEnv* env, jobject o, char const* n, std::string const& v) {
	jstring s = env->NewStringUTF(v.c_str());
	env->SetObjectField(o, field(env, o, n, "Ljava/lang/String;"), s);
	env->DeleteLocalRef(s);
}

jobjectArray strings(JNIEnv* env, std::vector<std::string> const& v) {
	jclass c = env->FindClass("java/lang/String");
	jobjectArray a = env->NewObjectArray(jsize(v.size()), c, nullptr);
	for (jsize i = 0; i < jsize(v.size()); ++i) {
		jstring s = env->NewStringUTF(v[i].c_str());
		env->SetObjectArrayElement(a, i, s);
		env->DeleteLocalRef(s);
	}
	return a;
}
jlongArray longs(JNIEnv* env, std::vector<std::int64_t> const& v) {
	jlongArray a = env->NewLongArray(jsize(v.size()));
	env->SetLongArrayRegion(a, 0, jsize(v.size()), reinterpret_cast<jlong const*>(v.data()));
	return a;
}

std::shared_ptr<lt::torrent_info> load(JNIEnv* env, jstring path) {
	lt::error_code ec;
	auto ti = std::make_shared<lt::torrent_info>(str(env, path), ec);
	return ec ? nullptr : ti;
}

std::vector<std::string> fileList(lt::torrent_info const& ti) {
	std::vector<std::string> v;
	for (auto i : ti.files().file_range()) v.push_back(ti.files().file_path(i));
	return v;
}
std::vector<std::int64_t> fileSizes(lt::torrent_info const& ti) {
	std::vector<std::int64_t> v;
	for (auto i : ti.files().file_range()) v.push_back(ti.files().file_size(i));
	return v;
}

jobject details(JNIEnv* env, lt::torrent_info const& ti) {
	jobject o = make(env, "com/valvivan/bittorrent/TorrentFile");
	set(env, o, "torrentName", ti.name());
	set(env, o, "hash", hex(ti.info_hashes().v1));
	set(env, o, "torrentComment", ti.comment());
	set(env, o, "creator", ti.creator());
	set(env, o, "numFiles", ti.num_files());
	set(env, o, "numPieces", ti.num_pieces());
	set(env, o, "totalSize", std::int64_t(ti.total_size()));
	set(env, o, "pieceLength", ti.piece_length());
	std::vector<std::string> trackers;
	for (auto const& t : ti.trackers()) trackers.push_back(t.url);
	jobjectArray a = strings(env, trackers);
	env->SetObjectField(o, field(env, o, "trackers", "[Ljava/lang/String;"), a);
	env->DeleteLocalRef(a);
	return o;
}

// TorrentStatus.STATUS_* numbers
int state(lt::torrent_status::state_t s) {
	switch (s) {
	case lt::torrent_status::checking_files: return 1;
	case lt::torrent_status::downloading_metadata: return 2;
	case lt::torrent_status::downloading: return 3;
	case lt::torrent_status::finished: return 4;
	case lt::torrent_status::seeding: return 5;
	case lt::torrent_status::checking_resume_data: return 7;
	default: return 0;
	}
}

lt::torrent_handle find(JNIEnv* env, jstring hash) {
	lt::sha1_hash h;
	std::istringstream in(str(env, hash));
	in >> h;
	if (!g_ses || in.fail()) return {};
	return g_ses->find_torrent(h);
}

std::string resumeFile(JNIEnv* env, jstring dir, std::string const& hash) {
	return str(env, dir) + "/" + hash + ".fastresume";
}

// pops and logs alerts; 1 when resume data of h was written to path, -1 when it failed, else 0
int drain(lt::torrent_handle const* h = nullptr, std::string const& path = {}) {
	std::vector<lt::alert*> alerts;
	g_ses->pop_alerts(&alerts);
	int r = 0;
	for (lt::alert* a : alerts) {
		std::fprintf(stderr, "LibTorrent alert: %s\n", a->message().c_str());
		if (!h) continue;
		if (auto* rd = lt::alert_cast<lt::save_resume_data_alert>(a)) {
			if (rd->handle == *h) r = writeFile(path, lt::write_resume_data_buf(rd->params)) ? 1 : -1;
		} else if (auto* f = lt::alert_cast<lt::save_resume_data_failed_alert>(a)) {
			if (f->handle == *h) r = -1;
		}
	}
	return r;
}

bool saveResume(lt::torrent_handle const& h, std::string const& path) {
	h.save_resume_data(lt::torrent_handle::save_info_dict);
	auto end = std::chrono::steady_clock::now() + std::chrono::seconds(10);
	while (std::chrono::steady_clock::now() < end) {
		g_ses->wait_for_alert(std::chrono::milliseconds(200));
		if (int r = drain(&h, path)) return r > 0;
	}
	return false;
}

// resume data from path when it is there, else empty parameters
lt::add_torrent_params readResume(std::string const& path) {
	std::vector<char> buf = readFile(path);
	lt::error_code ec;
	lt::add_torrent_params p;
	if (!buf.empty()) p = lt::read_resume_data(buf, ec);
	return ec ? lt::add_torrent_params() : p;
}

bool add(JNIEnv* env, lt::add_torrent_params& p, jstring savePath, jint storageMode, jboolean paused) {
	p.save_path = str(env, savePath);
	p.storage_mode = storageMode == 0 ? lt::storage_mode_allocate : lt::storage_mode_sparse;
	if (paused) {
		p.flags |= lt::torrent_flags::paused;
		p.flags &= ~lt::torrent_flags::auto_managed;
	} else {
		p.flags &= ~lt::torrent_flags::paused;
		p.flags |= lt::torrent_flags::auto_managed;
	}
	lt::error_code ec;
	g_ses->add_torrent(std::move(p), ec);
	if (ec) std::fprintf(stderr, "LibTorrent: add: %s\n", ec.message().c_str());
	return !ec;
}

} // namespace

/* session */

JNI(jboolean, SetSession, jint port, jint uploadLimit, jint downloadLimit, jint maxConnections, jint maxUploads) {
	return locked<jboolean>(false, [&] {
		lt::settings_pack pack;
		pack.set_str(lt::settings_pack::listen_interfaces, "0.0.0.0:" + std::to_string(port));
		pack.set_int(lt::settings_pack::upload_rate_limit, uploadLimit * 1000);
		pack.set_int(lt::settings_pack::download_rate_limit, downloadLimit * 1000);
		pack.set_int(lt::settings_pack::connections_limit, maxConnections);
		pack.set_int(lt::settings_pack::unchoke_slots_limit, maxUploads);
		pack.set_int(lt::settings_pack::alert_mask, lt::alert_category::error
				| lt::alert_category::status | lt::alert_category::storage);
		if (g_ses) g_ses->apply_settings(pack);
		else g_ses = new lt::session(lt::session_params(pack));
		return true;
	});
}

JNI(jboolean, SetSessionOptions, jboolean lsd, jboolean upnp, jboolean natpmp) {
	return locked<jboolean>(false, [&] {
		if (!g_ses) return false;
		lt::settings_pack pack;
		pack.set_bool(lt::settings_pack::enable_lsd, lsd);
		pack.set_bool(lt::settings_pack::enable_upnp, upnp);
		pack.set_bool(lt::settings_pack::enable_natpmp, natpmp);
		g_ses->apply_settings(pack);
		return true;
	});
}

JNI(jboolean, PauseSession) {
	return locked<jboolean>(false, [&] { if (g_ses) g_ses->pause(); return g_ses != nullptr; });
}

JNI(jboolean, ResumeSession) {
	return locked<jboolean>(false, [&] { if (g_ses) g_ses->resume(); return g_ses != nullptr; });
}

JNI(jboolean, AbortSession) {
	return locked<jboolean>(false, [&] {
		if (!g_ses) return false;
		lt::session* s = g_ses;
		g_ses = nullptr;
		delete s;
		return true;
	});
}

JNI(jobject, GetSessionStatus) {
	return locked<jobject>(nullptr, [&] {
		jobject o = make(env, "com/valvivan/bittorrent/SessionStatus");
		if (!g_ses) return o;
		int up = 0, down = 0;
		for (auto const& st : g_ses->get_torrent_status([](lt::torrent_status const&) { return true; })) {
			up += st.upload_rate;
			down += st.download_rate;
		}
		set(env, o, "upload_rate", up);
		set(env, o, "download_rate", down);
		set(env, o, "paused", g_ses->is_paused());
		return o;
	});
}

JNI(void, AlertMonitor) {
	locked<int>(0, [&] { return g_ses ? drain() : 0; });
}

/* .torrent file by path */

JNI(jstring, GetTorrentName, jstring path) {
	return guard<jstring>(nullptr, [&]() -> jstring {
		auto ti = load(env, path);
		return ti ? env->NewStringUTF(ti->name().c_str()) : nullptr;
	});
}

JNI(jstring, GetTorrentHash, jstring path) {
	return guard<jstring>(nullptr, [&]() -> jstring {
		auto ti = load(env, path);
		return ti ? env->NewStringUTF(hex(ti->info_hashes().v1).c_str()) : nullptr;
	});
}

JNI(jstring, GetTorrentComment, jstring path) {
	return guard<jstring>(nullptr, [&]() -> jstring {
		auto ti = load(env, path);
		return ti ? env->NewStringUTF(ti->comment().c_str()) : nullptr;
	});
}

JNI(jlong, GetTorrentSize, jstring path) {
	return guard<jlong>(0, [&]() -> jlong { auto ti = load(env, path); return ti ? ti->total_size() : 0; });
}

JNI(jobjectArray, GetTorrentFileList, jstring path) {
	return guard<jobjectArray>(nullptr, [&]() -> jobjectArray {
		auto ti = load(env, path);
		return strings(env, ti ? fileList(*ti) : std::vector<std::string>());
	});
}

JNI(jlongArray, GetTorrentFileSizes, jstring path) {
	return guard<jlongArray>(nullptr, [&]() -> jlongArray {
		auto ti = load(env, path);
		return longs(env, ti ? fileSizes(*ti) : std::vector<std::int64_t>());
	});
}

JNI(jobject, GetTorrentDetails, jstring path) {
	return guard<jobject>(nullptr, [&]() -> jobject {
		auto ti = load(env, path);
		return ti ? details(env, *ti) : nullptr;
	});
}

/* torrent in the session by hash */

JNI(jboolean, AddTorrentO, jstring savePath, jstring path, jint storageMode, jboolean paused, jstring resumeDir) {
	return locked<jboolean>(false, [&] {
		auto ti = load(env, path);
		if (!g_ses || !ti) return false;
		std::string hash = hex(ti->info_hashes().v1);
		if (g_ses->find_torrent(ti->info_hashes().v1).is_valid()) return true;
		lt::add_torrent_params p = readResume(resumeFile(env, resumeDir, hash));
		p.ti = ti;
		return add(env, p, savePath, storageMode, paused);
	});
}

JNI(jboolean, AddMagnetO, jstring savePath, jstring uri, jint storageMode, jboolean paused, jstring hash, jstring resumeDir) {
	return locked<jboolean>(false, [&] {
		if (!g_ses) return false;
		if (find(env, hash).is_valid()) return true;
		lt::add_torrent_params p = readResume(resumeFile(env, resumeDir, str(env, hash)));
		if (!p.info_hashes.has_v1()) {
			lt::error_code ec;
			p = lt::parse_magnet_uri(str(env, uri), ec);
			if (ec) return false;
		}
		return add(env, p, savePath, storageMode, paused);
	});
}

JNI(jboolean, PauseTorrentO, jstring hash) {
	return locked<jboolean>(false, [&] {
		lt::torrent_handle h = find(env, hash);
		if (!h.is_valid()) return false;
		h.unset_flags(lt::torrent_flags::auto_managed);
		h.pause();
		return true;
	});
}

JNI(jboolean, ResumeTorrentO, jstring hash) {
	return locked<jboolean>(false, [&] {
		lt::torrent_handle h = find(env, hash);
		if (h.is_valid()) h.resume();
		return h.is_valid();
	});
}

JNI(jboolean, ForceRecheck, jstring hash) {
	return locked<jboolean>(false, [&] {
		lt::torrent_handle h = find(env, hash);
		if (h.is_valid()) h.force_recheck();
		return h.is_valid();
	});
}

JNI(jboolean, RemoveTorrentO, jstring hash, jboolean saveResumeFirst, jboolean deleteFiles, jstring resumeDir) {
	return locked<jboolean>(false, [&] {
		lt::torrent_handle h = find(env, hash);
		if (!h.is_valid()) return false;
		if (saveResumeFirst) saveResume(h, resumeFile(env, resumeDir, str(env, hash)));
		g_ses->remove_torrent(h, deleteFiles ? lt::session::delete_files : lt::remove_flags_t{});
		return true;
	});
}

JNI(jboolean, SaveResumeData, jstring hash, jstring resumeDir) {
	return locked<jboolean>(false, [&] {
		lt::torrent_handle h = find(env, hash);
		return h.is_valid() && saveResume(h, resumeFile(env, resumeDir, str(env, hash)));
	});
}

JNI(jboolean, SetTorrentFilesPriorityByHash, jbyteArray priorities, jstring hash) {
	return locked<jboolean>(false, [&] {
		lt::torrent_handle h = find(env, hash);
		if (!h.is_valid()) return false;
		std::vector<jbyte> b(env->GetArrayLength(priorities));
		env->GetByteArrayRegion(priorities, 0, jsize(b.size()), b.data());
		std::vector<lt::download_priority_t> p;
		for (jbyte v : b) p.push_back(v == 0 ? lt::dont_download : lt::default_priority);
		h.prioritize_files(p);
		return true;
	});
}

JNI(jobject, GetTorrentStatusInfo, jstring hash) {
	return locked<jobject>(nullptr, [&]() -> jobject {
		lt::torrent_handle h = find(env, hash);
		if (!h.is_valid()) return nullptr;
		lt::torrent_status st = h.status();
		jobject o = make(env, "com/valvivan/bittorrent/TorrentStatus");
		set(env, o, "status", state(st.state));
		set(env, o, "downloadRate", st.download_rate);
		set(env, o, "payloadDownloadRate", st.download_payload_rate);
		set(env, o, "uploadRate", st.upload_rate);
		set(env, o, "payloadUploadRate", st.upload_payload_rate);
		set(env, o, "numPeers", st.num_peers);
		set(env, o, "numSeeds", st.num_seeds);
		set(env, o, "listPeers", st.list_peers);
		set(env, o, "listSeeds", st.list_seeds);
		set(env, o, "progress", st.progress);
		set(env, o, "paused", bool(st.flags & lt::torrent_flags::paused));
		set(env, o, "totalWantedDone", std::int64_t(st.total_wanted_done));
		set(env, o, "totalDone", std::int64_t(st.total_done));
		set(env, o, "totalWanted", std::int64_t(st.total_wanted));
		set(env, o, "totalDownload", int(st.total_download));
		set(env, o, "totalUpload", int(st.total_upload));
		set(env, o, "allTimeDownload", std::int64_t(st.all_time_download));
		set(env, o, "allTimeUpload", std::int64_t(st.all_time_upload));
		set(env, o, "totalPayloadDownload", int(st.total_payload_download));
		set(env, o, "totalPayloadUpload", int(st.total_payload_upload));
		set(env, o, "currentTracker", st.current_tracker);
		set(env, o, "error", st.errc ? st.errc.message() : std::string());
		return o;
	});
}

JNI(jlongArray, GetFilesProgress, jstring hash) {
	return locked<jlongArray>(nullptr, [&]() -> jlongArray {
		lt::torrent_handle h = find(env, hash);
		return h.is_valid() ? longs(env, h.file_progress()) : nullptr;
	});
}

JNI(jobject, GetMetadataDetails, jstring hash) {
	return locked<jobject>(nullptr, [&]() -> jobject {
		lt::torrent_handle h = find(env, hash);
		auto ti = h.is_valid() ? h.torrent_file() : nullptr;
		return ti ? details(env, *ti) : nullptr;
	});
}

JNI(jobjectArray, GetMetadataFileList, jstring hash) {
	return locked<jobjectArray>(nullptr, [&]() -> jobjectArray {
		lt::torrent_handle h = find(env, hash);
		auto ti = h.is_valid() ? h.torrent_file() : nullptr;
		return ti ? strings(env, fileList(*ti)) : nullptr;
	});
}

JNI(jlongArray, GetMetadataFileSizes, jstring hash) {
	return locked<jlongArray>(nullptr, [&]() -> jlongArray {
		lt::torrent_handle h = find(env, hash);
		auto ti = h.is_valid() ? h.torrent_file() : nullptr;
		return ti ? longs(env, fileSizes(*ti)) : nullptr;
	});
}

JNI(jboolean, GenerateTorrentFromMagnet, jstring hash, jstring path) {
	return locked<jboolean>(false, [&] {
		lt::torrent_handle h = find(env, hash);
		auto ti = h.is_valid() ? h.torrent_file() : nullptr;
		if (!ti) return false;
		std::vector<char> buf;
		lt::bencode(std::back_inserter(buf), lt::create_torrent(*ti).generate());
		return writeFile(str(env, path), buf);
	});
}
