/*
 * Catalogue page logic. Native code (MainActivity) answers Cinema.titles with
 * window.cinema.titles(kind, items, status); Cinema.open(index) opens the title at that position
 * of the last listing; Cinema.fullscreen(on) tells native code whether the detail covers the
 * screen. cinemaKey(code) receives D-pad keys; cinemaBack(fullscreen) returns true when the page
 * handled back itself.
 */
(function () {
  'use strict';
  var KEY = { UP: 19, DOWN: 20, LEFT: 21, RIGHT: 22, CENTER: 23, ENTER: 66, NUMPAD_ENTER: 160, A: 96 };
  var COLUMNS = 4;
  var items = [];
  var focus = 0;
  var detailOpen = false;
  var grid = document.getElementById('grid');
  var status = document.getElementById('status');
  var detail = document.getElementById('detail');

  function bridge() { return window.Cinema; }

  function render() {
    grid.textContent = '';
    items.forEach(function (item, index) {
      var tile = document.createElement('div');
      tile.className = 'tile' + (index === focus ? ' focused' : '');
      tile.setAttribute('role', 'listitem');
      var name = document.createElement('div');
      name.className = 'name';
      name.textContent = item.title;
      var year = document.createElement('div');
      year.className = 'year';
      year.textContent = [item.year, profileLabel(item.profile)].filter(Boolean).join('  ·  ');
      tile.appendChild(name);
      tile.appendChild(year);
      tile.addEventListener('click', function () { focus = index; render(); showDetail(); });
      grid.appendChild(tile);
    });
    var focused = grid.children[focus];
    if (focused && focused.scrollIntoView) focused.scrollIntoView({ block: 'nearest' });
  }

  function profileLabel(profile) {
    if (profile === 'dubbed-ptbr') return 'Dublado';
    if (profile === 'subtitled') return 'Legendado';
    if (profile === 'dual') return 'Dual áudio';
    return '';
  }

  function showDetail() {
    var item = items[focus];
    if (!item) return;
    document.getElementById('detail-title').textContent = item.title;
    document.getElementById('detail-meta').textContent =
      [item.year, profileLabel(item.profile)].filter(Boolean).join('  ·  ');
    document.getElementById('detail-overview').textContent = item.overview || '';
    detail.hidden = false;
    detailOpen = true;
    if (bridge()) bridge().fullscreen(true);
  }

  function hideDetail() {
    detail.hidden = true;
    detailOpen = false;
  }

  function openFocused() {
    if (items[focus] && bridge()) bridge().open(focus);
  }

  document.getElementById('detail-open').addEventListener('click', openFocused);

  window.cinema = {
    titles: function (kind, list, state) {
      document.getElementById('kind').textContent = kind === 'series' ? 'SÉRIES' : 'FILMES';
      items = Array.isArray(list) ? list : [];
      focus = Math.min(focus, Math.max(0, items.length - 1));
      status.textContent = state === 'ok'
        ? items.length + (items.length === 1 ? ' título' : ' títulos')
        : state;
      render();
    },
    resume: function () { if (bridge()) bridge().titles(false); },
    leaveFullscreen: function () { hideDetail(); },
    failed: function (message) { status.textContent = message; }
  };

  window.cinemaKey = function (code) {
    if (detailOpen) {
      if (code === KEY.CENTER || code === KEY.ENTER || code === KEY.NUMPAD_ENTER || code === KEY.A) {
        openFocused();
      }
      return;
    }
    if (!items.length) return;
    if (code === KEY.LEFT) focus = Math.max(0, focus - 1);
    else if (code === KEY.RIGHT) focus = Math.min(items.length - 1, focus + 1);
    else if (code === KEY.UP) focus = Math.max(0, focus - COLUMNS);
    else if (code === KEY.DOWN) focus = Math.min(items.length - 1, focus + COLUMNS);
    else if (code === KEY.CENTER || code === KEY.ENTER || code === KEY.NUMPAD_ENTER || code === KEY.A) {
      showDetail();
      return;
    }
    render();
  };

  window.cinemaBack = function () {
    if (!detailOpen) return false;
    hideDetail();
    if (bridge()) bridge().fullscreen(false);
    return true;
  };

  if (bridge()) bridge().titles(false);
})();
