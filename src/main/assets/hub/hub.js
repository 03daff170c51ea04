/*
 * Hub page script. Every job goes to HubActivity through TQHub.call(id, job, argumentsJson); the
 * answer comes back later through window.tqHub.reply(id, ok, value). Sections: sports (the central
 * feed's cards, games and results, refreshed when the edition says), the local library, the Google
 * connection (with the account's subscriptions, liked videos and playlists) and a YouTube box.
 * window.tqHub.back closes what is open and tells the activity whether it did.
 */
(function () {
  'use strict';
  var pending = {}, sequence = 0, timers = {};

  function call(job, args) {
    return new Promise(function (resolve, reject) {
      var id = 'c' + (++sequence);
      pending[id] = { resolve: resolve, reject: reject };
      window.TQHub.call(id, job, JSON.stringify(args || {}));
    });
  }

  function el(tag, className, text) {
    var node = document.createElement(tag);
    if (className) node.className = className;
    if (text !== undefined) node.textContent = text;
    return node;
  }

  function $(id) { return document.getElementById(id); }

  function clear(node) { while (node.firstChild) node.removeChild(node.firstChild); }

  function message(error, fallback) {
    return (error && error.message) || fallback;
  }

  function later(name, fn, ms) {
    clearTimeout(timers[name]);
    timers[name] = setTimeout(fn, ms);
  }

  /* ---- tabs ---- */
  var current = '';
  function show(tab) {
    current = tab;
    Array.prototype.forEach.call(document.querySelectorAll('.panel'), function (panel) {
      panel.classList.toggle('shown', panel.id === tab);
    });
    Array.prototype.forEach.call(document.querySelectorAll('.tab'), function (button) {
      button.classList.toggle('active', button.getAttribute('data-tab') === tab);
    });
    if (tab === 'sports') loadSports();
    if (tab === 'library') loadLibrary(librarySection);
    if (tab === 'google') googleStatus();
  }

  /* ---- sports ---- */
  function clock(ms) {
    var d = new Date(ms);
    return ('0' + d.getHours()).slice(-2) + ':' + ('0' + d.getMinutes()).slice(-2);
  }

  /* The central feed's home cards; its live ids the games list leaves out. */
  var HOME = { iptv: 'Canais ao vivo', live: 'Ao vivo', football: 'Futebol' }, removedLive = [];

  /* Cards in their order: hidden ones left out, blocked ones shown but not opened. */
  function showHome(edition) {
    var body = edition.body || {}, list = $('home');
    var cards = ((body.editorial && body.editorial.home) || []).filter(function (card) {
      return card && HOME[card.id] && card.hidden !== true;
    }).sort(function (a, b) { return (+a.order || 0) - (+b.order || 0); });
    removedLive = Array.isArray(body.removedLiveIds) ? body.removedLiveIds.map(String) : [];
    rebuild(list, function () { cards.forEach(function (card) {
      var count = card.id === 'iptv' ? null : body[card.id], blocked = card.blocked === true;
      var title = typeof card.title === 'string' && card.title.trim() ? card.title : HOME[card.id];
      var open = el('button', blocked ? 'blocked' : '', title);
      var note = [typeof count === 'number' ? count + (count === 1 ? ' jogo' : ' jogos') : '',
        blocked ? 'Indisponível' : ''].filter(Boolean).join(' · ');
      if (note) open.appendChild(el('span', 'count', note));
      open.setAttribute('data-key', 'home:' + card.id);
      if (blocked) open.setAttribute('aria-disabled', 'true');
      else if (card.id === 'iptv') open.addEventListener('click', function () {
        call('sports.channels').catch(function (error) {
          $('games-status').textContent = message(error, 'Canais indisponíveis.');
        });
      });
      else open.addEventListener('click', function () { toGames(card.id === 'live'); });
      var item = el('li');
      item.appendChild(open);
      list.appendChild(item);
    }); });
  }

  function center(node) {
    var box = node.getBoundingClientRect();
    return [box.left + box.width / 2, box.top + box.height / 2];
  }

  /* Rebuilds a list; its focused control keeps focus, or focus goes to the nearest control. */
  function rebuild(list, build) {
    var focused = list.contains(document.activeElement) ? document.activeElement : null;
    var key = focused && focused.getAttribute('data-key'), at = focused && center(focused);
    clear(list);
    build();
    if (!focused) return;
    var again = Array.prototype.filter.call(list.querySelectorAll('[data-key]'), function (node) {
      return node.getAttribute('data-key') === key;
    })[0];
    if (!again) {
      var distance = Infinity;
      Array.prototype.forEach.call(document.querySelectorAll('button, input'), function (node) {
        if (node.offsetParent === null) return;
        var to = center(node), d = Math.abs(to[0] - at[0]) + Math.abs(to[1] - at[1]);
        if (d < distance) { distance = d; again = node; }
      });
    }
    if (again) again.focus();
  }

  /* Focus on the games list: its first live game for the live card, else its first game. */
  function toGames(live) {
    var list = $('games');
    var target = (live && list.querySelector('.live ~ button')) || list.querySelector('button');
    if (target) target.focus(); else $('games-title').scrollIntoView();
  }

  /* A YouTube game the page can list: its video, both teams and its kickoff. */
  function youtubeGame(game) {
    return game && /^[A-Za-z0-9_-]{11}$/.test(game.videoId) && typeof game.home === 'string'
        && typeof game.away === 'string' && typeof game.startsAt === 'number';
  }

  /* Both teams, with the score while the game is live. */
  function teams(game) {
    return game.status === 'live' && typeof game.homeScore === 'number'
        && typeof game.awayScore === 'number'
        ? game.home + ' ' + game.homeScore + ' x ' + game.awayScore + ' ' + game.away
        : game.home + ' x ' + game.away;
  }

  function loadSports() {
    call('sports.feed', { feed: 'central' }).then(showHome).catch(function () {}).then(function () {
      return call('sports.feed', { feed: 'games' });
    }).then(function (edition) {
      var list = $('games'), body = edition.body || {};
      var games = (body.games || []).concat((body.youtubeGames || []).filter(youtubeGame));
      games = games.filter(function (game) {
        return game.status !== 'live' || removedLive.indexOf(String(game.id)) < 0;
      }).sort(function (a, b) { return a.startsAt - b.startsAt; });
      $('games-status').textContent = games.length ? '' : 'Nenhum jogo na agenda.';
      rebuild(list, function () { games.forEach(function (game) {
        var row = el('li');
        row.appendChild(el('span', game.status === 'live' ? 'when live' : 'when',
            game.status === 'live' ? 'AO VIVO' : clock(game.startsAt)));
        row.appendChild(el('span', 'teams', teams(game)));
        row.appendChild(el('span', 'channel', (game.channel && game.channel.label) || 'YouTube'));
        var open = el('button', '', 'Assistir'), note = el('span', 'status');
        open.setAttribute('data-key', 'game:' + game.id);
        /* A failure shows beside the button, where the user is. */
        open.addEventListener('click', game.videoId ? function () {
          play({ videoId: game.videoId, title: game.home + ' x ' + game.away }, note);
        } : function () {
          call('sports.open', { key: game.channel.key }).catch(function (error) {
            note.textContent = message(error, 'Canal indisponível.');
            note.scrollIntoView({ block: 'nearest' });
          });
        });
        row.appendChild(open);
        row.appendChild(note);
        list.appendChild(row);
      }); });
      later('games', loadSports, Math.max(15000, edition.refresh - Date.now()));
    }).catch(function (error) {
      $('games-status').textContent = message(error, 'Agenda indisponível.');
      later('games', loadSports, 60000);
    });
    call('sports.feed', { feed: 'results' }).then(function (edition) {
      var list = $('results'), results = (edition.body && edition.body.results) || [];
      clear(list);
      results.forEach(function (game) {
        var row = el('li');
        row.appendChild(el('span', 'teams', game.home + ' ' + game.homeScore + ' x '
            + game.awayScore + ' ' + game.away));
        list.appendChild(row);
      });
    }).catch(function () {});
  }

  /* ---- library ---- */
  var librarySection = 'continue';
  function loadLibrary(section) {
    librarySection = section;
    if (section === 'channels') return loadChannels();
    call('library.page', { section: section, offset: 0, limit: 24 }).then(function (page) {
      var list = $('library-items');
      $('library-title').textContent = page.title;
      $('library-status').textContent = page.total ? '' : 'Nada por aqui ainda.';
      clear(list);
      page.items.forEach(function (item) { list.appendChild(card(item)); });
    }).catch(function (error) {
      $('library-status').textContent = message(error, 'Biblioteca indisponível.');
    });
  }

  /* Channels seen in favourites and history; a priority channel leads the recommendations. */
  function loadChannels() {
    call('library.signals').then(function (signals) {
      var list = $('library-items');
      $('library-title').textContent = 'Canais';
      $('library-status').textContent = signals.items.length ? '' : 'Nada por aqui ainda.';
      clear(list);
      signals.items.forEach(function (channel) {
        var node = el('li');
        node.appendChild(el('div', 'title', (channel.favorite ? '★ ' : '') + channel.title));
        var priority = el('button', '', channel.priority ? 'Prioritário ✓' : 'Tornar prioritário');
        priority.addEventListener('click', function () {
          call('library.priority', { channelId: channel.channelId, enabled: !channel.priority }).then(function (state) {
            channel.priority = state.priority;
            priority.textContent = state.priority ? 'Prioritário ✓' : 'Tornar prioritário';
          });
        });
        node.appendChild(priority);
        list.appendChild(node);
      });
    }).catch(function (error) {
      $('library-status').textContent = message(error, 'Biblioteca indisponível.');
    });
  }

  function card(item) {
    var node = el('li'), image = el('img'), candidates = item.thumbnailCandidates || [];
    var at = 0;
    image.alt = '';
    image.src = candidates[0] || item.thumbnailUrl;
    image.addEventListener('error', function () {
      if (++at < candidates.length) image.src = candidates[at];
    });
    var open = el('button', 'title', item.title);
    open.addEventListener('click', function () { play(item); });
    node.appendChild(image);
    if (item.durationMs > 0) {
      var bar = el('div', 'bar');
      bar.style.width = Math.round(100 * item.positionMs / item.durationMs) + '%';
      node.appendChild(bar);
    }
    node.appendChild(open);
    var favorite = el('button', '', item.favorite ? '★' : '☆');
    favorite.addEventListener('click', function () {
      call('library.favorite', { video: item }).then(function (state) {
        favorite.textContent = state.favorite ? '★' : '☆';
      });
    });
    node.appendChild(favorite);
    return node;
  }

  /* ---- YouTube ---- */
  function videoId(text) {
    var match = /^([A-Za-z0-9_-]{11})$|(?:v=|youtu\.be\/|\/live\/|\/shorts\/)([A-Za-z0-9_-]{11})(?:$|[?&#])/
        .exec(text.trim());
    return match ? match[1] || match[2] : '';
  }

  function play(video, status) {
    status = status || $('video-status');
    status.textContent = 'Abrindo…';
    return call('youtube.play', { video: video }).then(function () {
      status.textContent = '';
    }).catch(function (error) {
      status.textContent = message(error, 'Vídeo indisponível.');
      status.scrollIntoView({ block: 'nearest' });
    });
  }

  /* ---- Google ---- */
  function googleView(state) {
    var connected = state.connected === true, waiting = state.state === 'pending';
    $('google-pending').hidden = !waiting;
    $('google-start').hidden = connected || waiting || state.supported === false;
    $('google-disconnect').hidden = !connected;
    $('subscriptions-title').hidden = !connected;
    $('liked-title').hidden = $('playlists-title').hidden = !connected;
    var text = {
      connected: 'Conectado' + (state.profile && state.profile.name ? ' como ' + state.profile.name : ''),
      disconnected: 'Nenhuma conta Google conectada.',
      pending: 'Aguardando a aprovação no outro aparelho…',
      denied: 'A conexão foi recusada.',
      expired: 'O código expirou. Tente de novo.'
    };
    $('google-status').textContent = state.supported === false
        ? 'Conexão Google indisponível neste aparelho.' : (text[state.state] || '');
    if (waiting) {
      $('google-url').textContent = state.verificationUrl;
      $('google-code').textContent = state.userCode;
      if ($('google-qr').getAttribute('src') !== state.qrUrl) $('google-qr').src = state.qrUrl;
      $('google-verify').hidden = !(window.TQDevice && TQDevice.isMobile());
      later('poll', googlePoll, state.retryAfterMs || (state.interval || 5) * 1000);
    } else {
      clearTimeout(timers.poll);
    }
    if (connected) loadAccount(); else leaveAccount();
  }

  function googleFailed(error) {
    $('google-status').textContent = message(error, 'Conexão Google indisponível.');
  }

  function googleStatus() { call('google.status').then(googleView).catch(googleFailed); }
  function googlePoll() { call('google.poll').then(googleView).catch(googleFailed); }

  /* Account reads the policy admits: liked videos, playlists, a playlist's items, videos by id. */
  var LIKED = '/videos?part=snippet,contentDetails,statistics,status&myRating=like&maxResults=25';
  var PLAYLISTS = '/playlists?part=snippet,contentDetails&mine=true&maxResults=25';
  var PLAYLIST_ITEMS = '/playlistItems?part=snippet,contentDetails&maxResults=50&playlistId=';
  var VIDEOS = '/videos?part=snippet,contentDetails,statistics,status&id=';
  /* What the video rows show: liked videos, local favourites, subscribed channels, the open playlist. */
  var likedVideos = [], likedIds = {}, favoriteIds = {}, subscribedIds = {}, playlist = null;

  function loadAccount() {
    loadSubscriptions();
    loadLiked();
    loadPlaylists();
    loadFavorites(0);
  }

  function leaveAccount() {
    clear($('subscriptions'));
    clear($('liked'));
    clear($('playlists'));
    likedVideos = [];
    closePlaylist();
  }

  function loadSubscriptions() {
    call('google.read', { path: '/subscriptions?part=snippet&mine=true&maxResults=25' }).then(function (reply) {
      var list = $('subscriptions');
      clear(list);
      subscribedIds = {};
      reply.items.forEach(function (item) {
        var resource = item.snippet && item.snippet.resourceId;
        if (resource && resource.channelId) subscribedIds[resource.channelId] = true;
        var row = el('li');
        row.appendChild(el('span', 'teams', (item.snippet && item.snippet.title) || ''));
        var leave = el('button', '', 'Cancelar inscrição');
        leave.addEventListener('click', function () {
          call('google.action', { operation: { type: 'unsubscribe', subscriptionId: item.id } })
              .then(loadSubscriptions).catch(googleFailed);
        });
        row.appendChild(leave);
        list.appendChild(row);
      });
      showVideos();
    }).catch(googleFailed);
  }

  function loadLiked() {
    call('google.read', { path: LIKED }).then(function (reply) {
      likedVideos = reply.items;
      likedIds = {};
      likedVideos.forEach(function (item) { likedIds[item.id] = true; });
      showVideos();
    }).catch(googleFailed);
  }

  /* The local favourites, a page at a time, so each star shows what a press will do. */
  function loadFavorites(offset) {
    call('library.page', { section: 'favorites', offset: offset, limit: 50 }).then(function (page) {
      if (!offset) favoriteIds = {};
      page.items.forEach(function (item) { favoriteIds[item.videoId] = true; });
      if (page.hasMore) loadFavorites(page.nextOffset); else showVideos();
    }).catch(function () {});
  }

  function loadPlaylists() {
    call('google.read', { path: PLAYLISTS }).then(function (reply) {
      var list = $('playlists');
      clear(list);
      reply.items.forEach(function (item) {
        var row = el('li');
        row.appendChild(el('span', 'teams', (item.snippet && item.snippet.title) || ''));
        var count = (item.contentDetails && item.contentDetails.itemCount) || 0;
        row.appendChild(el('span', 'channel', count + (count === 1 ? ' vídeo' : ' vídeos')));
        var open = el('button', '', 'Abrir');
        open.addEventListener('click', function () { openPlaylist(item); });
        row.appendChild(open);
        list.appendChild(row);
      });
    }).catch(googleFailed);
  }

  /* A playlist's items, then those videos by id, so each row names the video's own channel. */
  function openPlaylist(item) {
    call('google.read', { path: PLAYLIST_ITEMS + item.id }).then(function (reply) {
      var ids = [];
      reply.items.forEach(function (entry) {
        var id = (entry.contentDetails && entry.contentDetails.videoId) || '';
        if (/^[A-Za-z0-9_-]{11}$/.test(id) && ids.indexOf(id) < 0) ids.push(id);
      });
      return ids.length ? call('google.read', { path: VIDEOS + ids.join(',') }) : { items: [] };
    }).then(function (videos) {
      playlist = videos.items;
      $('playlist-title').textContent = (item.snippet && item.snippet.title) || '';
      $('playlist').hidden = false;
      showVideos();
      $('playlist-close').focus();
    }).catch(googleFailed);
  }

  function closePlaylist() {
    playlist = null;
    $('playlist').hidden = true;
    clear($('playlist-items'));
  }

  /* Rebuilds the video rows; the focused button keeps its focus. */
  function showVideos() {
    var focused = document.activeElement && document.activeElement.getAttribute('data-key');
    videoRows($('liked'), likedVideos);
    if (playlist) videoRows($('playlist-items'), playlist);
    var again = focused && document.querySelector('[data-key="' + focused + '"]');
    if (again) again.focus();
  }

  function videoRows(list, items) {
    clear(list);
    items.forEach(function (item) { list.appendChild(videoRow(list.id + ':' + item.id, item)); });
  }

  /* One video: play it, like or unlike it, star it in the library, subscribe to its channel. */
  function videoRow(key, item) {
    var snippet = item.snippet || {}, thumbnails = snippet.thumbnails || {};
    var video = { videoId: item.id, title: snippet.title || '', channelId: snippet.channelId || '',
      channelTitle: snippet.channelTitle || '',
      thumbnailUrl: (thumbnails.high || thumbnails.medium || thumbnails['default'] || {}).url || '' };
    var row = el('li');
    function button(name, text, job) {
      var node = el('button', '', text);
      node.setAttribute('data-key', key + ':' + name);
      node.addEventListener('click', job);
      row.appendChild(node);
    }
    row.appendChild(el('span', 'teams', video.title));
    row.appendChild(el('span', 'channel', video.channelTitle));
    button('play', 'Assistir', function () { play(video, $('google-note')); });
    button('rate', likedIds[video.videoId] ? 'Curtido ✓' : 'Curtir', function () {
      call('google.action', { operation: { type: 'rate', videoId: video.videoId,
        rating: likedIds[video.videoId] ? 'none' : 'like' } }).then(loadLiked).catch(googleFailed);
    });
    button('favorite', favoriteIds[video.videoId] ? '★' : '☆', function () {
      call('library.favorite', { video: video }).then(function (state) {
        favoriteIds[video.videoId] = state.favorite;
        showVideos();
      }).catch(googleFailed);
    });
    if (subscribedIds[video.channelId]) row.appendChild(el('span', 'status', 'Inscrito'));
    else if (video.channelId) button('subscribe', 'Inscrever-se', function () {
      call('google.action', { operation: { type: 'subscribe', channelId: video.channelId } })
          .then(loadSubscriptions).catch(googleFailed);
    });
    return row;
  }

  /* ---- D-pad: arrows move focus to the nearest visible control in that direction ---- */
  var DIRECTIONS = { ArrowUp: [0, -1], ArrowDown: [0, 1], ArrowLeft: [-1, 0], ArrowRight: [1, 0] };
  document.addEventListener('keydown', function (event) {
    var direction = DIRECTIONS[event.key];
    if (!direction || (document.activeElement && document.activeElement.tagName === 'INPUT'
        && direction[0] !== 0)) return;
    var from = document.activeElement && document.activeElement !== document.body
        ? document.activeElement.getBoundingClientRect() : { left: 0, top: 0, width: 0, height: 0 };
    var fx = from.left + from.width / 2, fy = from.top + from.height / 2, best = null, score = Infinity;
    var inRow = false;
    Array.prototype.forEach.call(document.querySelectorAll('button, input'), function (node) {
      if (node === document.activeElement || node.offsetParent === null) return;
      var box = node.getBoundingClientRect();
      var dx = box.left + box.width / 2 - fx, dy = box.top + box.height / 2 - fy;
      var along = dx * direction[0] + dy * direction[1];
      if (along <= 0) return;
      var across = Math.abs(dx * direction[1]) + Math.abs(dy * direction[0]);
      /* Left and Right keep to the control's own row when it has one that way. */
      var row = direction[0] !== 0 && box.top < from.bottom && box.bottom > from.top;
      if (inRow && !row) return;
      if (row && !inRow) { inRow = true; score = Infinity; }
      if (along + across * 2 < score) { score = along + across * 2; best = node; }
    });
    if (best) {
      event.preventDefault();
      best.focus();
      best.scrollIntoView({ block: 'nearest' });
    }
  });

  /* ---- wiring ---- */
  window.tqHub = {
    reply: function (id, ok, value) {
      var waiting = pending[id];
      if (!waiting) return;
      delete pending[id];
      if (ok) waiting.resolve(value); else waiting.reject(value);
    },
    back: function () {
      if (current === 'google' && playlist) { closePlaylist(); return true; }
      if (current !== 'sports') { show('sports'); return true; }
      return false;
    }
  };

  Array.prototype.forEach.call(document.querySelectorAll('.tab'), function (button) {
    button.addEventListener('click', function () { show(button.getAttribute('data-tab')); });
  });
  Array.prototype.forEach.call(document.querySelectorAll('[data-section]'), function (button) {
    button.addEventListener('click', function () { loadLibrary(button.getAttribute('data-section')); });
  });
  $('google-start').addEventListener('click', function () {
    call('google.start').then(googleView).catch(googleFailed);
  });
  $('google-cancel').addEventListener('click', function () {
    call('google.cancel').then(googleView).catch(googleFailed);
  });
  $('google-disconnect').addEventListener('click', function () {
    call('google.disconnect').then(googleView).catch(googleFailed);
  });
  $('google-verify').addEventListener('click', function () { call('google.verify'); });
  $('playlist-close').addEventListener('click', closePlaylist);
  $('video-play').addEventListener('click', function () {
    var id = videoId($('video-id').value);
    if (!id) { $('video-status').textContent = 'Informe um vídeo válido.'; return; }
    play({ videoId: id, title: id });
  });
  $('video-live').addEventListener('click', function () {
    var id = videoId($('video-id').value);
    if (!id) { $('video-status').textContent = 'Informe um vídeo válido.'; return; }
    call('youtube.live', { videoId: id }).then(function (live) {
      var details = live.videoDetails || {};
      $('video-status').textContent = (details.title || id) + ': '
          + (details.isLive ? 'ao vivo agora' : 'não está ao vivo')
          + (live.nativePlaybackAllowed ? '' : ' (sem reprodução no aparelho)');
    }).catch(function (error) {
      $('video-status').textContent = message(error, 'Status indisponível.');
    });
  });
  show('sports');
  var first = document.querySelector('.tab');
  if (first) first.focus();
})();
